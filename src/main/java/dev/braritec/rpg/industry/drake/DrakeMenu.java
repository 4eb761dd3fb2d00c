/*
 * Runs a server-side menu for a drake nest or a living drake. It shows six locked paper items
 * whose custom names carry status text, and six synced data values. broadcastChanges calls refresh
 * every 10 ticks, which rebuilds the lines and a bit mask of allowed actions. refresh issues a new
 * 27-bit token whenever the shown state changes. Clients press buttons by sending token*8+action,
 * and clickMenuButton rejects stale tokens and limits input to one click per 4 ticks. Action 0 or
 * 1 opens a 200-tick window, and action 2 confirms through DrakeService.confirm; stillValid closes
 * the menu after 1200 idle ticks or once the player stops viewing the target.
 */
package dev.braritec.rpg.industry.drake;

import dev.braritec.rpg.industry.ui.FunctionMenus;

import java.security.SecureRandom;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class DrakeMenu extends AbstractContainerMenu {
    public static final Identifier ID = Identifier.parse("braritec_rpg:drake_nest");
    /**
     * One counter serves every menu and starts at a random offset below 100000, so a reissued
     * token differs from earlier ones until the 27-bit mask wraps.
     */
    private static final AtomicInteger TOKENS = new AtomicInteger(new SecureRandom().nextInt(100_000));
    private final Player player;
    private final GlobalPos anchor;
    private final UUID body;
    /**
     * The six display slots sit at -1000,-1000 and refuse both placing and pickup, so the items
     * only carry text.
     */
    private final SimpleContainer lines = new SimpleContainer(6);
    /**
     * Data slot 0 is set to 1 by refresh, slot 1 holds the action mask, slots 2 and 3 hold the
     * token halves and slot 4 flags a pending confirmation. This class never writes slot 5.
     */
    private final ContainerData data = new SimpleContainerData(6);
    /**
     * Overworld game time after which stillValid fails; it is set 1200 ticks ahead on open and on
     * every accepted click.
     */
    private long until;
    private long inputAfter;
    /**
     * Zero means no confirmation is pending; otherwise it is the last tick at which action 2 is
     * honoured.
     */
    private long confirmationUntil;
    private int signature;
    /**
     * signed and signature record the last state hash a token was issued for. dispatch is true
     * only inside formAction, which lets formOnly menus tell form input from raw clicks. moving
     * records whether the pending confirmation is a move (action 1) or a hatch (action 0).
     */
    private boolean signed, formOnly, dispatch, moving;

    @SuppressWarnings("unchecked")
    public static MenuType<DrakeMenu> type() {
        return (MenuType<DrakeMenu>) BuiltInRegistries.MENU.getValue(ID);
    }

    /**
     * On the client the anchor and body are null and the player is not a ServerPlayer, so until
     * stays 0 and every server-only check is skipped.
     */
    public DrakeMenu(int id, Inventory inv) {
        this(id, inv, null, null);
    }

    public DrakeMenu(int id, Inventory inv, GlobalPos anchor, UUID body) {
        super(type(), id);
        player = inv.player;
        this.anchor = anchor;
        this.body = body;
        if (player instanceof ServerPlayer p)
            until = p.level().getServer().overworld().getGameTime() + 1200L;
        // The line slots are added before the data slots, so slot indices 0 to 5 match line
        // numbers 0 to 5.
        for (int n = 0; n < 6; n++) addSlot(new Slot(lines, n, -1000, -1000) {
            public boolean mayPlace(ItemStack stack) { return false; }
            public boolean mayPickup(Player who) { return false; }
        });
        addDataSlots(data);
    }

    public static void open(ServerPlayer p, GlobalPos at, UUID body) {
        // Players for whom FunctionMenus.bridged is true get DrakeForms instead of this container
        // menu.
        if (FunctionMenus.bridged(p)) {
            DrakeForms.open(p, at, body);
            return;
        }
        p.openMenu(new SimpleMenuProvider((id, inv, who) ->
                new DrakeMenu(id, inv, at, body), DrakeService.text("title")));
    }

    public ServerPlayer owner() { return (ServerPlayer) player; }
    public GlobalPos anchor() { return anchor; }
    public int value(int i) { return data.get(i); }
    // The 27-bit token is split over data slots 2 (low 15 bits) and 3 (high 12 bits).
    public int token() {
        // For example, value(2)=100 and value(3)=2 give 100 | (2 << 15) = 65636.
        return (value(2) & 0x7fff) | ((value(3) & 0xfff) << 15);
    }
    /**
     * Actions 0 to 5 fit in the low 3 bits. Token 65636 with action 2 encodes to 525090, and the
     * largest token times 8 still fits in an int.
     */
    public int encoded(int action) { return token() * 8 + action; }
    public boolean allows(int action) {
        // Bit n of the mask enables action n. Mask 48 enables close (4) and guide (5), 49 adds
        // hatch, 50 adds move, and 60 enables confirm, cancel, close and guide.
        return action >= 0 && action <= 5 && (value(1) & (1 << action)) != 0;
    }
    public void formOnly() { formOnly = true; }
    public boolean formAction(int encoded) {
        dispatch = true;
        // The finally block resets dispatch even if the click throws, so later direct clicks on a
        // formOnly menu stay rejected.
        try { return clickMenuButton(player, encoded); } finally { dispatch = false; }
    }

    private ChorusDrake body(ServerPlayer p) {
        // Returns null when no body id was given, or when that entity is not loaded in the
        // player's level as a ChorusDrake.
        return body != null && p.level().getEntity(body) instanceof ChorusDrake d ? d : null;
    }

    private void line(int n, Component c) {
        ItemStack item = new ItemStack(Items.PAPER);
        item.set(DataComponents.CUSTOM_NAME, c);
        lines.setItem(n, item);
    }

    public void refresh() {
        if (!(player instanceof ServerPlayer p)) return;
        long now = p.level().getServer().overworld().getGameTime();
        // An expired confirmation is cleared here, so the mask falls back to the normal actions.
        if (confirmationUntil > 0L && now > confirmationUntil) confirmationUntil = 0L;
        DrakeConfig cfg = DrakeConfig.get(p.level().getServer()).orElse(DrakeConfig.DEFAULT);
        String status = "recovery";
        // The default mask 48 leaves only close and guide.
        int mask = 48;
        // All lines are blanked first, so a drake that is out of range (status "far") shows empty
        // lines.
        for (int n = 0; n < 6; n++) line(n, Component.empty());
        DrakeBirthState state = DrakeService.available(p.level().getServer()).orElse(null);
        DrakeBirth birth = state == null ? null : state.owner(p.getUUID());
        if (body == null) {
            status = DrakeService.status(p, anchor);
            line(0, DrakeService.text("status." + status));
            line(1, DrakeService.text("layout"));
            line(2, DrakeService.text("cost"));
            // Values are shown in seconds; for example, progress 600 of 2400 incubation ticks
            // shows as 30 of 120.
            line(3, birth == null
                    ? status.equals("ready")
                        ? DrakeService.text("research_ready", cfg.incubationTicks() / 20)
                        : DrakeService.text("research")
                    : DrakeService.text("incubation", birth.progress() / 20,
                        cfg.incubationTicks() / 20));
            line(4, DrakeService.text("absence"));
            line(5, DrakeService.text("recovery_hint"));
            // A ready nest enables hatch. Move is enabled only when an incubating birth sits at a
            // different nest and DrakeService.nest accepts this anchor for the player.
            if (status.equals("ready")) mask |= 1;
            else if (birth != null && birth.phase().equals("INCUBATING") && !birth.nest().equals(anchor)
                    && DrakeService.nest(p.level(), anchor.pos(), p.getUUID())) mask |= 2;
        } else {
            ChorusDrake d = body(p);
            status = d == null ? "far" : "live";
            if (d != null) {
                line(0, DrakeService.text(d.isBaby() ? "baby" : "adult"));
                line(1, DrakeService.text("training", d.training() / 16, (int) cfg.trainingDistance()));
                line(2, DrakeService.text("reserve", d.air(), cfg.flightTicks(), d.food()));
                line(3, DrakeService.text("controls"));
                line(4, DrakeService.text("flight_limits", cfg.flightTicks() / 20,
                        (int) cfg.flightRange(), (int) cfg.flightHeight()));
                line(5, DrakeService.text("refuge"));
            }
        }
        if (confirmationUntil > 0L) {
            mask = 60;
            line(2, DrakeService.text(moving ? "move_confirm" : "hatch_confirm"));
        }
        data.set(0, 1); data.set(1, mask);
        data.set(4, confirmationUntil > 0L ? 1 : 0);
        // The token is reissued only when this hash changes, so clickMenuButton refuses input
        // encoded against a state the client has not been sent.
        int next = Objects.hash(status, mask, birth == null ? 0 : birth.body(), moving);
        if (!signed || signature != next) {
            signed = true; signature = next;
            // The mask keeps the token non-negative and within 27 bits, split into 15 low bits and
            // 12 high bits.
            int token = TOKENS.incrementAndGet() & 0x7ffffff;
            data.set(2, token & 0x7fff); data.set(3, (token >>> 15) & 0xfff);
        }
    }

    @Override
    public boolean stillValid(Player who) {
        // The client checks only player identity. The server also requires an anchor in the
        // player's dimension, a deadline that has not passed, and that the player is viewing the
        // anchor block or the loaded drake.
        return who == player && (!(who instanceof ServerPlayer p) || anchor != null
                && anchor.dimension() == p.level().dimension()
                && p.level().getServer().overworld().getGameTime() <= until
                && (body == null ? DrakeService.viewing(p, anchor.pos())
                : body(p) != null && DrakeService.viewing(p, body(p))));
    }

    @Override
    public void broadcastChanges() {
        if (player instanceof ServerPlayer p) {
            // An invalid menu is closed before anything is synced.
            if (!stillValid(p)) { p.closeContainer(); return; }
            // This uses the player's level time, while deadlines use overworld time.
            if (p.level().getGameTime() % 10L == 0L) refresh();
        }
        super.broadcastChanges();
    }

    @Override
    public boolean clickMenuButton(Player who, int encoded) {
        // The click is rejected for another player, on the client, when this menu is not open,
        // when it is invalid, for a raw click on a formOnly menu, for negative input, or when the
        // token is stale.
        if (who != player || !(who instanceof ServerPlayer p) || p.containerMenu != this
                || !stillValid(p) || formOnly && !dispatch
                || encoded < 0 || encoded / 8 != token()) return false;
        long now = p.level().getServer().overworld().getGameTime();
        if (now < inputAfter) return false;
        // The 4-tick window is consumed before the mask check, so even a disallowed action delays
        // the next input.
        inputAfter = now + 4L;
        int action = encoded % 8;
        if (!allows(action)) return false;
        // Any allowed click pushes the idle deadline another 1200 ticks out.
        until = now + 1200L;
        if (action == 4) { p.closeContainer(); return true; }
        if (action == 0 || action == 1) {
            moving = action == 1;
            // The confirm window lasts 200 ticks. If action 2 arrives after it closes, it falls
            // through and only refreshes.
            confirmationUntil = now + 200L;
        } else if (action == 2 && confirmationUntil > 0L && now <= confirmationUntil) {
            // The window is cleared before confirming, so a failed confirm does not leave the
            // prompt showing.
            confirmationUntil = 0L;
            boolean okay = DrakeService.confirm(this, moving);
            if (!okay) p.sendOverlayMessage(DrakeService.text("changed"));
            // broadcastFullState sends the new lines and token at once instead of waiting for the
            // next 10-tick refresh.
            refresh(); broadcastFullState();
            return okay;
        } else if (action == 3) confirmationUntil = 0L;
        else if (action == 5) p.sendSystemMessage(DrakeService.text("guide"));
        refresh(); broadcastFullState();
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player p, int slot) { return ItemStack.EMPTY; }
    @Override
    public void clicked(int slot, int button, ContainerInput input, Player p) {}
}
