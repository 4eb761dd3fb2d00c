/*
 * Container menu for a town's civic hearing, used both as an ordinary screen and as the backing
 * for the form. It shows the selected case as named paper items in six hidden slots. Twelve data
 * slots carry its state: 0 status, 1 selected index plus one, 2 case count, 3 action mask, 4
 * pending operation, 5 stage, 6 and 7 token, 8 to 11 per-operation reasons. Buttons arrive as
 * token*16+action. Actions 2 to 5 store a quote, and action 6 confirms it through JusticeService.
 */
package dev.braritec.rpg.settlement.justice;

import dev.braritec.rpg.industry.ui.FunctionMenus;

import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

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

public final class JusticeMenu extends AbstractContainerMenu {
    public static final Identifier ID = Identifier.parse("braritec_rpg:civic_hearing");
    /**
     * Starts at a random offset below one million and increases on every change to the displayed
     * state, so button ids built from an earlier state stop matching.
     */
    private static final AtomicInteger TOKENS = new AtomicInteger(new SecureRandom().nextInt(1_000_000));
    private final Player player;
    private final String town;
    private final SimpleContainer text = new SimpleContainer(6);
    private final ContainerData data = new SimpleContainerData(12);
    /**
     * Never wrapped when stored; floorMod reduces it at use, so choice -1 with three cases selects
     * index 2.
     */
    private int choice;
    private int signature;
    private boolean signed;
    private boolean formOnly;
    private boolean formDispatch;
    /**
     * Earliest clock value at which another button is accepted.
     */
    private long nextInput;
    /**
     * Deadline after which stillValid fails on the server; each accepted click extends it by
     * idleTicks.
     */
    private long idleUntil;
    private JusticeService.Quote pending;

    @SuppressWarnings("unchecked")
    public static MenuType<JusticeMenu> type() { return (MenuType<JusticeMenu>) BuiltInRegistries.MENU.getValue(ID); }

    /**
     * Constructor without a town, used on the client side; there stillValid only compares the
     * player.
     */
    public JusticeMenu(int id, Inventory inventory) { this(id, inventory, null); }

    public JusticeMenu(int id, Inventory inventory, String town) {
        super(type(), id);
        player = inventory.player;
        this.town = town;
        if (player instanceof ServerPlayer p) idleUntil = JusticeService.clock(p.level().getServer()) + JusticeConfig.get(p.level().getServer()).orElse(JusticeConfig.DEFAULT).idleTicks();
        // The slots sit off screen and refuse both pickup and placement; they exist only to carry
        // text.
        for (int n = 0; n < 6; n++) addSlot(new Slot(text, n, -1000, -1000) {
            @Override public boolean mayPickup(Player p) { return false; }
            @Override public boolean mayPlace(ItemStack s) { return false; }
        });
        addDataSlots(data);
    }

    public static void open(ServerPlayer p, String town) {
        if (FunctionMenus.bridged(p)) { JusticeForms.open(p, town); return; }
        p.openMenu(new SimpleMenuProvider((id, inv, who) -> new JusticeMenu(id, inv, town), JusticeService.text("title")));
    }

    public ServerPlayer owner() { return (ServerPlayer) player; }
    public int value(int n) { return data.get(n); }
    // 27-bit token split over data slots 6 (low 15 bits) and 7 (high 12 bits)
    public int token() { return value(6) & 0x7fff | (value(7) & 0xfff) << 15; }
    /**
     * For example, token 1000 with action 6 gives 16006; clickMenuButton splits it back apart with
     * /16 and %16.
     */
    public int encoded(int action) { return token() * 16 + action; }
    public Component reason(int action) {
        // Only actions 2 to 5 have reason codes, read from data slots 8 to 11. Any other action
        // reports "ready", and clamp guards against out-of-range values.
        int n = action >= 2 && action <= 5 ? value(action + 6) : 0;
        List<String> reasons = List.of("ready", "expired", "disabled", "changed", "owner", "not_yours", "depot", "bread", "full", "in_service", "work", "proofs");
        return JusticeService.text("status." + reasons.get(Math.clamp(n, 0, reasons.size() - 1)));
    }
    public boolean allows(int action) { return action >= 0 && action <= 9 && (value(3) & (1 << action)) != 0; }
    public void formOnly() { formOnly = true; }
    /**
     * The finally block resets the flag even when the click throws, so form-only mode cannot be
     * left open to raw packets.
     */
    public boolean formAction(int button) {
        formDispatch = true;
        try { return clickMenuButton(player, button); }
        finally { formDispatch = false; }
    }

    private void line(int index, Component component) {
        ItemStack stack = new ItemStack(Items.PAPER);
        stack.set(DataComponents.CUSTOM_NAME, component);
        text.setItem(index, stack);
    }

    private JusticeCase selected(ServerPlayer p) {
        List<JusticeCase> all = JusticeService.visible(p, town);
        return all.isEmpty() ? null : all.get(Math.floorMod(choice, all.size()));
    }

    public void refresh() {
        if (!(player instanceof ServerPlayer p)) return;
        // Any runtime failure below switches the menu to recovery: status 2, mask 256 (only action
        // 8, close), and a single recovery line.
        try {
            long now = JusticeService.clock(p.level().getServer());
            // A quote past its until tick is dropped.
            if (pending != null && now > pending.until()) pending = null;
            List<JusticeCase> all = JusticeService.visible(p, town); JusticeCase c = selected(p);
            // Bits 8 and 9 (0x300) are always set. Browsing (0x03) needs more than one case, and
            // confirm/cancel (0xc0) needs a pending quote.
            int mask = 0x300; if (all.size() > 1) mask |= 0x03; if (pending != null) mask |= 0xc0;
            // An unknown reason gives indexOf -1, which max turns into 0. Operation bits are set
            // only while nothing is pending and the quote status is "ready".
            if (c != null) for (int action = 2; action <= 5; action++) { var q = JusticeService.quote(p, town, c, JusticeService.Operation.values()[action - 2]); String reason = JusticeService.status(p, q); data.set(action + 6, Math.max(0, List.of("ready", "expired", "disabled", "changed", "owner", "not_yours", "depot", "bread", "full", "in_service", "work", "proofs").indexOf(reason))); if (pending == null && reason.equals("ready")) mask |= 1 << action; }
            data.set(0, 1); data.set(1, c == null ? 0 : Math.floorMod(choice, all.size()) + 1); data.set(2, all.size()); data.set(3, mask); data.set(4, pending == null ? 0 : pending.operation().ordinal() + 1); data.set(5, c == null ? 0 : c.stage());
            JusticeConfig cfg = JusticeConfig.get(p.level().getServer()).orElse(JusticeConfig.DEFAULT);
            if (c == null) { line(0, JusticeService.text("empty")); for (int i = 1; i < 6; i++) line(i, Component.empty()); }
            else {
                JusticeEvidence e = c.evidence();
                line(0, JusticeService.text("incident", c.sequence(), e.actorName(), JusticeService.text("kind." + e.kind())));
                line(1, JusticeService.text("victim", e.victimName()));
                line(2, JusticeService.text("witnesses", String.join(", ", e.witnesses().stream().map(JusticeEvidence.Witness::name).toList())));
                // Key example: stage 1 with a non-player actor gives "stage.1.npc". Stage 4 adds
                // ".rescued" or ".retired" for those resolutions. Every other case uses "stage.N".
                line(3, JusticeService.text("stage." + c.stage() + (e.player()||c.stage()!=1?(c.stage()==4&&c.resolution().equals("rescued")?".rescued":c.stage()==4&&c.resolution().equals("retired")?".retired":""):".npc")));
                // A pending quote shows its bread cost. Otherwise an open case shows the
                // restitution terms only to the player who is the actor, while everyone else sees
                // the affected-party text.
                line(4, pending == null ? (c.open() ? (e.player() && e.actor().equals(p.getUUID()) ? JusticeService.text("terms", cfg.restitutionBread()) : JusticeService.text("affected_terms")) : JusticeService.text("closed_terms")) : JusticeService.text("quote." + pending.operation().name().toLowerCase(Locale.ROOT), pending.bread()));
                line(5, JusticeService.text("reputation"));
            }
            int next = Objects.hash(c, mask, pending, data.get(1), all.size());
            // A new token is issued only when the hash of the displayed state changes. It is
            // masked to 27 bits and split 15/12 across slots 6 and 7.
            if (!signed || next != signature) { signed = true; signature = next; int token = TOKENS.incrementAndGet() & 0x7ff_ffff; data.set(6, token & 0x7fff); data.set(7, (token >>> 15) & 0xfff); }
        } catch (RuntimeException invalid) { data.set(0, 2); data.set(3, 256); for (int n = 0; n < 6; n++) line(n, n == 0 ? JusticeService.text("recovery") : Component.empty()); }
    }

    /**
     * On the server, a menu without a town, past its idle deadline, or no longer viewed by the
     * player is invalid.
     */
    @Override public boolean stillValid(Player p) { return p == player && (!(p instanceof ServerPlayer s) || town != null && JusticeService.clock(s.level().getServer()) <= idleUntil && JusticeService.viewing(s, town)); }

    /**
     * Invalid menus close themselves; otherwise the state refreshes every 10 game ticks before
     * syncing.
     */
    @Override public void broadcastChanges() { if (player instanceof ServerPlayer p) { if (!stillValid(p)) { p.closeContainer(); return; } if (p.level().getGameTime() % 10L == 0L) refresh(); } super.broadcastChanges(); }

    @Override
    public boolean clickMenuButton(Player who, int encoded) {
        // Rejects other players, form-only menus receiving raw packets, negative ids, and any id
        // whose token part is stale.
        if (who != player || !(who instanceof ServerPlayer p) || p.containerMenu != this || !stillValid(p) || formOnly && !formDispatch || encoded < 0 || encoded / 16 != token()) return false;
        // The four-tick rate limit applies before the mask check, so a disallowed action still
        // uses up the window.
        long now = JusticeService.clock(p.level().getServer()); if (now < nextInput) return false; nextInput = now + 4L;
        int action = encoded % 16; if (!allows(action)) return false;
        idleUntil = now + JusticeConfig.get(p.level().getServer()).orElse(JusticeConfig.DEFAULT).idleTicks();
        if (action == 8) { p.closeContainer(); return true; }
        // Browsing discards any pending quote, since that quote belongs to the previously selected
        // case.
        if (action == 0 || action == 1) { choice += action == 0 ? -1 : 1; pending = null; }
        else if (action >= 2 && action <= 5) pending = JusticeService.quote(p, town, selected(p), JusticeService.Operation.values()[action - 2]);
        else if (action == 6 && pending != null) { var q = pending; pending = null; return JusticeService.confirm(this, q); }
        else if (action == 7) pending = null;
        // The refresh usually issues a new token, and the full-state broadcast delivers it to the
        // client.
        refresh(); broadcastFullState(); return true;
    }

    /**
     * Shift-click moves and slot clicks do nothing, so the text items can never leave the menu.
     */
    @Override public ItemStack quickMoveStack(Player p, int slot) { return ItemStack.EMPTY; }
    @Override public void clicked(int slot, int button, ContainerInput input, Player p) { }
}
