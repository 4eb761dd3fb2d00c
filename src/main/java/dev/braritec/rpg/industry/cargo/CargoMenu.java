/*
 * Runs a villager-backed cargo counter menu. The server builds every view and the client only
 * renders it. refreshView works out the mode, selections, pending quote and status for the current
 * player. It puts that into seven hidden paper and item slots and a 24-int data block. It also
 * computes a bit mask of allowed actions and a token that changes whenever the view changes.
 * Clients send button ids that pack that token with an action number. clickMenuButton rejects any
 * id built from an older view, checks the mask, applies the action, then refreshes and pushes the
 * full state. Forms and the container screen share this single dispatch path.
 */
package dev.braritec.rpg.industry.cargo;

import dev.braritec.rpg.industry.finance.FinanceService;
import dev.braritec.rpg.industry.ui.DimensionLabels;
import dev.braritec.rpg.industry.ui.FunctionMenus;
import dev.braritec.rpg.settlement.CivicRuntime;

import java.security.SecureRandom;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.npc.villager.Villager;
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

public final class CargoMenu extends AbstractContainerMenu {
    public static final Identifier ID = Identifier.parse("braritec_rpg:cargo_counter");
    /**
     * Shared sequence for view tokens: it starts at a random value below 1,000,000, and after
     * reaching 1,000,000 the next value is 1. So a token always fits in the two 15-bit halves sent
     * through data slots 9 and 10.
     */
    private static final AtomicInteger TOKENS = new AtomicInteger(new SecureRandom().nextInt(1_000_000));
    private final Player player;
    private final Villager speaker;
    /**
     * Holds display items only: slots 0 and 1 hold goods or parcel items, and slots 2 to 6 hold
     * named paper lines that text() writes.
     */
    private final SimpleContainer preview = new SimpleContainer(7);
    /**
     * Synced to the client: 0 view state (1 normal, 2 recovery), 1 mode, 2 counter present, 3 and
     * 5 one-based positions, 4 and 6 list sizes, 7 declared, 8 pending operation ordinal plus one,
     * 9 and 10 token halves, 11 action mask, 13 and 14 active count and limit, 15 to 17 reward,
     * duty and count, 20 enabled.
     */
    private final ContainerData data = new SimpleContainerData(24);
    /**
     * 0 seals new cargo for a destination, 1 works on carried parcels, 2 browses active records.
     */
    private int mode;
    private int destinationIndex;
    private int goodsIndex;
    private int parcelIndex;
    private int recordIndex;
    private int token;
    private int signature;
    private boolean declared = true;
    private boolean signed;
    /**
     * Earliest game tick at which the next button press is accepted.
     */
    private long nextInput;
    private long nextRefresh;
    /**
     * Menu clock deadline used by stillValid; every accepted click pushes it forward by the
     * configured menuTicks.
     */
    private long idleUntil;
    private CargoService.Quote pending;
    /**
     * When set, button clicks are only honoured if they arrive through formAction.
     */
    private boolean formOnly;
    private boolean formDispatch;

    @SuppressWarnings("unchecked")
    public static MenuType<CargoMenu> type() { return (MenuType<CargoMenu>) BuiltInRegistries.MENU.getValue(ID); }
    public CargoMenu(int id, Inventory inv) { this(id, inv, null, null); }

    public CargoMenu(int id, Inventory inv, ServerPlayer owner, Villager speaker) {
        super(type(), id); player = inv.player; this.speaker = speaker;
        // Starts in seal mode when a speaker is present and the main-hand item gives an empty
        // CargoStacks id; otherwise it starts on the parcel view.
        mode = speaker != null && (owner == null || CargoStacks.id(owner.getMainHandItem()).isEmpty()) ? 0 : 1;
        // Slots sit far off-screen and refuse placing and taking, so the preview container can
        // never be used to move items.
        for (var n = 0; n < 7; ++n) addSlot(new Slot(preview, n, -1000, -1000) {
            @Override public boolean mayPlace(ItemStack s) { return false; }
            @Override public boolean mayPickup(Player p) { return false; }
        });
        addDataSlots(data);
        if (owner != null) {
            idleUntil = CargoService.clock(owner) + CargoConfig.get(owner.level().getServer())
                    .orElse(CargoConfig.DEFAULT).menuTicks();
            var parcels = CargoService.parcels(owner);
            // Preselects the parcel in the selected hotbar slot; indexOf returns -1 when that slot
            // is not a parcel, which clamps to the first parcel.
            parcelIndex = Math.max(0, parcels.indexOf(owner.getInventory().getSelectedSlot()));
            if (speaker != null) speaker.setTradingPlayer(owner); }
    }

    public static void open(ServerPlayer p, Villager speaker) {
        // Only opens from the plain inventory with nothing on the cursor, so an open menu or a
        // carried stack is never replaced.
        if (p.containerMenu != p.inventoryMenu || !p.inventoryMenu.getCarried().isEmpty()) return;
        if (FunctionMenus.bridged(p)) { CargoForms.open(p, speaker); return; }
        p.openMenu(new SimpleMenuProvider((id, inv, who) -> new CargoMenu(id, inv, p, speaker),
                CargoService.text("title")));
    }

    public void formOnly() { formOnly = true; }
    /**
     * Sets formDispatch only for the duration of the call, so a formOnly menu accepts this path
     * and still rejects raw button packets.
     */
    public boolean formAction(int encoded) {
        formDispatch = true;
        try { return clickMenuButton(player, encoded); } finally { formDispatch = false; }
    }
    public ServerPlayer owner() { return (ServerPlayer) player; }
    public Villager speaker() { return speaker; }
    public int value(int i) { return data.get(i); }
    /**
     * Rebuilds the token from the two synced halves. For example, token 40000 arrives as 7232 and
     * 1, giving 7232 | 1 << 15 = 40000.
     */
    public int token() { return value(9) & 32767 | (value(10) & 32767) << 15; }
    /**
     * Puts the token above a 4-bit action, so token 40000 with action 5 sends 640005;
     * clickMenuButton splits it back with >>> 4 and & 15.
     */
    public int encoded(int action) { return token() * 16 + action; }
    /**
     * Reads the mask the server put in slot 11; an action outside 0 to 14 is never allowed.
     */
    public boolean allows(int action) { return action >= 0 && action <= 14 && (value(11) & 1 << action) != 0; }

    private void text(int slot, Component value) {
        var s = new ItemStack(Items.PAPER); s.set(DataComponents.CUSTOM_NAME, value);
        preview.setItem(slot, s);
    }

    /**
     * Decides client layout only; clickMenuButton enforces permission through the mask. Close,
     * document, mode switches and records are always visible.
     */
    public boolean visible(int action) {
        if (action == 0 || action == 1 || action == 13 || action == 11 || action == 12) return true;
        // While a quote is pending, only confirm and cancel are shown besides the fixed buttons.
        if (value(8) > 0) return action == 9 || action == 10;
        return switch (value(1)) {
            case 0 -> action == 2 || action == 3 || action == 4 || action == 5;
            case 1 -> action == 3 || action == 6 || action == 7 || action == 8;
            case 2 -> action == 3 || action == 14;
            default -> false;
        };
    }

    /**
     * Wraps destinationIndex into range and stores it back, so incrementing past the end cycles to
     * the first destination. It returns null when there are none.
     */
    private CargoDirectory.Visit destination(ServerPlayer p, CargoService.Counter c) {
        var all = CargoService.destinations(p, c);
        if (all.isEmpty()) return null;
        destinationIndex = Math.floorMod(destinationIndex, all.size());
        return all.get(destinationIndex);
    }

    /**
     * Same wrap-and-store as destination(); it returns -1 when the destination offers no goods,
     * including a null destination.
     */
    private int good(ServerPlayer p, CargoDirectory.Visit d) {
        var all = CargoService.goods(p, d);
        if (all.isEmpty()) return -1;
        goodsIndex = Math.floorMod(goodsIndex, all.size()); return all.get(goodsIndex);
    }

    /**
     * Wraps parcelIndex only when reading and leaves the stored value unchanged. It returns an
     * inventory slot, or -1 when no parcels are carried.
     */
    private int parcel(ServerPlayer p) {
        var all = CargoService.parcels(p);
        if (all.isEmpty()) return -1;
        return all.get(Math.floorMod(parcelIndex, all.size()));
    }

    /**
     * Builds a fresh quote for actions 5 to 8 and 14. It returns null when the needed record or
     * parcel is missing.
     */
    private CargoService.Quote quote(int action) {
        var p = owner();
        if (action == 14) {
            var records = CargoState.get(p.level().getServer()).activeReceipts(p.getUUID());
            return records.isEmpty() ? null : CargoService.retirement(p, records.get(
                    Math.floorMod(recordIndex, records.size())));
        }
        var c = CargoService.counter(p, speaker);
        if (action == 5) return CargoService.sealQuote(p, c, destination(p, c),
                good(p, destination(p, c)), declared);
        var slot = parcel(p); if (slot < 0) return null;
        return CargoService.parcelQuote(p, c, slot, switch (action) {
            case 6 -> CargoService.Operation.DECLARE; case 7 -> CargoService.Operation.DELIVER;
            case 8 -> CargoService.Operation.OPEN; default -> throw new IllegalArgumentException("Cargo operation");
            });
    }

    public void refreshView() {
        if (!(player instanceof ServerPlayer p)) return;
        try {
        // Drops a pending quote once the cargo clock passes its deadline, so confirm can only act
        // on a live quote.
        if (pending != null && pending.until() < CargoService.clock(p)) pending = null;
        var cfg = CargoConfig.get(p.level().getServer()).orElse(null);
        var c = CargoService.counter(p, speaker); var destination = destination(p, c);
        var choices = CargoService.destinations(p, c); var goods = CargoService.goods(p, destination);
        var parcels = CargoService.parcels(p); var selected = parcel(p);
        var records = CargoState.get(p.level().getServer()).activeReceipts(p.getUUID());
        // The receipt shown is the selected active record in records mode and the selected
        // parcel's receipt otherwise.
        var r = mode == 2 ? (records.isEmpty() ? null : records.get(Math.floorMod(recordIndex, records.size())))
                : (selected < 0 ? null : CargoService.receipt(p, selected));
        // Document, parcel mode, close and records mode are always enabled, even when no counter
        // is present.
        var mask = 1 << 1 | 1 << 11 | 1 << 12 | 1 << 13;
        if (c != null) mask |= 1;
        if (mode == 2) { if (records.size() > 1) mask |= 1 << 3; }
        else if (c != null) { mask |= 1;
            if (mode == 0) {
                if (!choices.isEmpty()) mask |= 1 << 2;
                if (!goods.isEmpty()) mask |= 1 << 3;
                mask |= 1 << 4;
            } else if (parcels.size() > 1) mask |= 1 << 3;
        } else if (parcels.size() > 1) mask |= 1 << 3;
        // status becomes the suffix of the status text key shown in preview slot 6.
        var status = "choose"; CargoService.Quote current = null;
        if (pending != null) { current = pending; status = CargoService.status(p, pending);
            mask |= 1 << 10; if (status.equals("ready")) mask |= 1 << 9; }
        else if (mode == 0) { current = quote(5);
            // Checks run in order, so the first failing condition names the status, from disabled
            // config down to a changed quote.
            status = cfg == null || !cfg.enabled() ? "disabled" : c == null ? "counter_unavailable"
                    : destination == null ? "visit_counter" : goods.isEmpty() ? "goods_missing"
                    : CargoService.wrapper(p) < 0 ? "wrapping" : current == null ? "changed"
                    : CargoService.status(p, current);
            if (current != null && status.equals("ready")) mask |= 1 << 5; }
        else if (mode == 2) { current = quote(14);
            status = current == null ? "no_active_records" : CargoService.status(p, current);
            if (current != null && status.equals("ready")) mask |= 1 << 14; }
        else {
            // A missing receipt disables all parcel operations.
            if (r == null) { status = "parcel_missing"; }
            else { current = quote(8); status = CargoService.status(p, current);
                if (status.equals("ready")) { mask |= 1 << 8;
                    if (r.stage() == 4) status = "retired_open_only"; }
                // Declare and deliver are each quoted separately and enabled only when their own
                // status is ready.
                for (int id : List.of(6, 7)) { var q = quote(id); if (q == null) continue;
                    var reason = CargoService.status(p, q);
                    if (reason.equals("ready")) mask |= 1 << id;
                    // At a counter, the deliver status replaces the open status as the shown
                    // message.
                    if (id == 7 && c != null) status = reason; } } }
        var terms = current == null ? (r == null ? null : r.terms()) : current.receipt().terms();
        // Without a quote or receipt, seal mode still previews the terms the destination faction
        // wants.
        if (terms == null && mode == 0 && destination != null && c != null) {
            var e = CargoService.wanted(p, destination.faction());
            terms = new CargoRecord.Terms(BuiltInRegistries.ITEM.getKey(e.item()).toString(),
                    e.count(), e.reward(), CargoService.routeDuty(p, c, destination.town(),
                    e.reward(), cfg == null ? CargoConfig.DEFAULT : cfg)); }
        // Seal mode shows the wanted goods, or the quoted item at the quoted count; parcel mode
        // shows a copy of the selected parcel; records mode shows nothing.
        preview.setItem(0, mode == 2 ? ItemStack.EMPTY : (mode == 0 ? (current == null ?
                (terms == null ? ItemStack.EMPTY : new ItemStack(BuiltInRegistries.ITEM.getValue(
                Identifier.parse(terms.item())), terms.count())) : current.before().copyWithCount(current.receipt().terms().count()))
                : (selected < 0 ? ItemStack.EMPTY : p.getInventory().getItem(selected).copy())));
        preview.setItem(1, mode == 2 ? ItemStack.EMPTY : (mode == 0 ? new ItemStack(CargoStacks.wrap()) :
                (r == null ? ItemStack.EMPTY : CargoStacks.contents(p.getInventory()
                .getItem(selected)).stream().findFirst().orElse(ItemStack.EMPTY))));
        text(2, c == null ? CargoService.text("personal") : CargoService.text("merchant",
                CivicRuntime.identity(speaker).fullName()));
        text(3, mode == 0 ? (destination == null ? Component.empty() : CargoService.text("destination",
                destination.resident(), DimensionLabels.name(destination.counter().dimension()),
                destination.counter().pos().toShortString())) : (r == null ? Component.empty() :
                CargoService.text("route", r.route().from().pos().toShortString(),
                r.route().to().pos().toShortString(), DimensionLabels.name(r.route().to().dimension()))));
        text(4, terms == null ? Component.empty() : CargoService.text("terms", terms.count(),
                new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(terms.item()))).getHoverName(),
                terms.reward(), terms.duty()));
        text(5, mode == 2 ? CargoService.text("retire_warning") : (mode == 0 ? CargoService.text(declared
                ? "declared_preview" : "risk_preview") : (r != null && r.stage() == 5
                ? CargoService.text("insured_recovery_cost", FinanceService.recoveryCost(p, r)) :
                (r != null && r.stage() == 4 ? CargoService.text("retired_open_only") :
                (r == null ? CargoService.text("help.physical")
                : CargoService.text(r.declared() ? "declared" : "undeclared", r.ownerName()))))));
        text(6, CargoService.text("status." + status));
        var actual = selected < 0 ? ItemStack.EMPTY : p.getInventory().getItem(selected);
        var g = current == null ? ItemStack.EMPTY : current.before();
        // The hash covers every input that affects what the player sees, including the actual
        // parcel stack, so any change to the view produces a new signature.
        int next = Objects.hash(mode, destinationIndex, goodsIndex, parcelIndex, recordIndex,
                declared, mask, status, destination, r, pending == null ? null : pending.receipt(),
                g.getItem(), g.getCount(), g.getComponents(), actual.getItem(), actual.getCount(),
                actual.getComponents());
        // A new token is issued only when the signature changes or signed was cleared, so ids
        // built from an older view stop matching.
        if (!signed || next != signature) { signed = true; signature = next;
            token = TOKENS.updateAndGet(v -> v >= 1_000_000 ? 1 : v + 1); }
        data.set(0, 1); data.set(1, mode); data.set(2, c == null ? 0 : 1);
        data.set(3, destinationIndex + 1); data.set(4, choices.size());
        // Math.max(1, size) keeps floorMod from dividing by zero when the list is empty; an empty
        // list then shows position 1 of 0.
        data.set(5, mode == 2 ? Math.floorMod(recordIndex, Math.max(1, records.size())) + 1 :
                (mode == 1 ? Math.floorMod(parcelIndex, Math.max(1, parcels.size())) + 1 : goodsIndex + 1));
        data.set(6, mode == 2 ? records.size() : (mode == 0 ? goods.size() : parcels.size()));
        data.set(7, declared ? 1 : 0); data.set(8, pending == null ? 0 : pending.operation().ordinal() + 1);
        data.set(9, token & 32767); data.set(10, token >>> 15); data.set(11, mask);
        data.set(13, (int) CargoState.get(p.level().getServer()).active(p.getUUID()));
        data.set(14, cfg == null ? CargoConfig.DEFAULT.activePerPlayer() : cfg.activePerPlayer());
        data.set(15, terms == null ? 0 : terms.reward()); data.set(16, terms == null ? 0 : terms.duty());
        data.set(17, terms == null ? 0 : terms.count()); data.set(20, cfg != null && cfg.enabled() ? 1 : 0);
        } catch (RuntimeException recovery) {
            // Any runtime failure while building the view leaves only document and close enabled,
            // and sets slot 0 to 2 to signal recovery.
            data.set(0, 2); data.set(11, 1 << 11 | 1 << 12); text(6, CargoService.text("recovery"));
        }
    }

    @Override public void broadcastChanges() {
        // Rebuilds the view at most once every 10 game ticks; clicks refresh immediately through
        // clickMenuButton.
        if (player instanceof ServerPlayer p && p.level().getGameTime() >= nextRefresh) {
            nextRefresh = p.level().getGameTime() + 10; refreshView(); }
        super.broadcastChanges();
    }
    /**
     * Only the opening player can use the menu. A server player also needs a valid context, an
     * unexpired idle deadline, and, when a villager is involved, a counter still resolvable from
     * it.
     */
    @Override public boolean stillValid(Player p) {
        return p == player && (!(p instanceof ServerPlayer actor) || CargoService.context(actor)
                && CargoService.clock(actor) <= idleUntil
                && (speaker == null || CargoService.counter(actor, speaker) != null));
    }
    @Override public ItemStack quickMoveStack(Player p, int slot) { return ItemStack.EMPTY; }
    /**
     * Slot clicks are ignored entirely; all interaction goes through clickMenuButton.
     */
    @Override public void clicked(int slot, int button, ContainerInput input, Player p) { }
    /**
     * Releases the villager only if it is still trading with this player, so a later trade is not
     * cut off.
     */
    @Override public void removed(Player p) {
        if (speaker != null && speaker.getTradingPlayer() == p) speaker.setTradingPlayer(null);
        super.removed(p); }

    @Override public boolean clickMenuButton(Player who, int encoded) {
        // Raw button packets are refused on a formOnly menu, and clicks from anyone else or
        // against a stale menu are refused too.
        if ((formOnly && !formDispatch) || who != player || !(who instanceof ServerPlayer p)
                || p.containerMenu != this || !stillValid(p) || encoded < 0) return false;
        var action = encoded & 15;
        // Rejects ids built from an older token, actions missing from the mask, and presses within
        // 4 ticks of the last accepted one.
        if (encoded >>> 4 != token || !allows(action) || p.level().getGameTime() < nextInput) return false;
        nextInput = p.level().getGameTime() + 4;
        idleUntil = CargoService.clock(p) + CargoConfig.get(p.level().getServer())
                .orElse(CargoConfig.DEFAULT).menuTicks();
        if (action == 12) { p.closeContainer(); return true; }
        if (action == 11) { p.sendSystemMessage(CargoService.document(p)); return true; }
        // Confirm clears the pending quote and the signature before calling confirm, so a new
        // token is issued and the same quote cannot be confirmed twice.
        if (action == 9) { var q = pending; if (q == null) return false;
            pending = null; signed = false; var done = CargoService.confirm(this, q);
            // If confirm closed or replaced this menu, it returns without refreshing the old view.
            if (p.containerMenu != this) return done; }
        else if (action == 13) { mode = 2; pending = null; }
        else if (action == 14) pending = quote(14);
        else if (action == 10) pending = null;
        else if (action == 0 || action == 1) { mode = action; pending = null; }
        else if (action == 2) { destinationIndex++; goodsIndex = 0; pending = null; }
        else if (action == 3) { if (mode == 0) goodsIndex++; else if (mode == 1) parcelIndex++;
            else recordIndex++; pending = null; }
        else if (action == 4) { declared = !declared; pending = null; }
        else if (action >= 5 && action <= 8) pending = quote(action);
        else return false;
        // Every state-changing action ends here, so the client gets a new token and mask at once.
        signed = false; refreshView(); broadcastFullState(); return true;
    }
}
