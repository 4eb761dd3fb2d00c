/*
 * Keeps one freight-editing session per player for a station desk, holding either a draft order
 * being configured or a selection among the player's existing orders that start or end at that
 * desk. open registers the sheet and shows it as a container menu or, for bridged players, through
 * the registered form builder. snapshot serializes the state for display and issues a fresh
 * one-time ticket whenever the shown order or its revision changes. act needs that ticket,
 * consumes it and applies one numbered action, and must run on the server thread.
 */
package dev.braritec.rpg.industry.rail;

import dev.braritec.rpg.industry.TransportAdvice;
import dev.braritec.rpg.industry.ui.FunctionMenus;
import dev.braritec.rpg.tutorial.ContextTutorial;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

/** Server-authoritative pending freight draft and selected order shown by the station desk. */
public final class FreightSheet {
    /**
     * Keyed by player UUID, so each player has at most one sheet and reopening replaces the old
     * one; removals use remove(key, value) so a stale sheet never evicts its replacement.
     */
    private static final Map<UUID, FreightSheet> SESSIONS = new HashMap<>();
    /**
     * While null, bridged players cannot open a sheet at all.
     */
    private static BiConsumer<ServerPlayer, FreightSheet> FORMS;

    /** Registers the form builder used for bridged players. */
    public static void forms(BiConsumer<ServerPlayer, FreightSheet> forms) {
        FORMS = Objects.requireNonNull(forms);
    }

    public final ServerPlayer player;
    public final GlobalPos source;
    /**
     * act accepts a request only when it carries this value and then replaces it, so a repeated or
     * stale submission is rejected.
     */
    private UUID ticket = UUID.randomUUID();
    private UUID cargo;
    private UUID selectedOrder;
    private boolean draft;
    /**
     * Together with ticketRevision, the order and run revision the current ticket was issued for
     * (null and -1 when none); act refuses order actions when these no longer match the selection.
     */
    private UUID ticketOrder;
    private long ticketRevision = -1L;
    private GlobalPos destination;
    private ItemStack product = ItemStack.EMPTY;
    private int batch;
    private int reserve;
    private int goal;
    /**
     * Game tick after which valid fails, set 1200 ticks (60 seconds) ahead here and after each
     * accepted action.
     */
    private long expires;
    /**
     * Starts at -10 so the two-tick throttle in act passes the first request even at tick 0 (0 -
     * (-10) = 10).
     */
    private long lastAction = -10L;
    /**
     * Tick until which a second cancel press confirms; 0 means no cancel is pending.
     */
    private long cancelUntil;
    /**
     * Key suffix reported to the client through snapshot.
     */
    private String feedback = "configure";

    private FreightSheet(ServerPlayer p, GlobalPos source) {
        this.player = p;
        this.source = source;
        // Falls back to the default config when the server provides none.
        var cfg = FreightConfig.get(p.level().getServer()).orElse(FreightConfig.DEFAULT);
        batch = cfg.defaultBatch();
        reserve = cfg.defaultReserve();
        goal = cfg.defaultGoal();
        expires = p.level().getGameTime() + 20L * 60L;
    }

    public static void open(ServerPlayer p, GlobalPos desk) {
        StationState.Station station = StationState.get(p.level().getServer()).at(desk);
        // Does nothing when the desk has no station, the context check fails or the player may not
        // edit the station.
        if (station == null || !FreightRuntime.context(p) || !StationService.edit(p, station)) return;
        // The cap of 128 counts sessions on all servers; a player who already has a sheet may
        // always reopen, since the put below replaces it.
        if (SESSIONS.size() >= 128 && !SESSIONS.containsKey(p.getUUID())) {
            // Caps the number of open sessions.
            p.sendOverlayMessage(FreightRuntime.text("busy"));
            return;
        }
        FreightSheet sheet = new FreightSheet(p, desk);
        // Registered before any menu or form opens, so valid already finds this sheet when they
        // query it.
        SESSIONS.put(p.getUUID(), sheet);
        if (FunctionMenus.bridged(p)) {
            // Bridged players get a form instead of a container menu; without a registered
            // form builder the session is dropped again.
            p.closeContainer();
            if (FORMS == null) {
                SESSIONS.remove(p.getUUID(), sheet);
                p.sendOverlayMessage(FreightRuntime.text("form_unavailable"));
            } else FORMS.accept(p, sheet);
        } else p.openMenu(new SimpleMenuProvider((id, inventory, player) -> new FreightMenu(id, inventory, sheet), FreightRuntime.text("title")));
    }

    public static FreightSheet current(ServerPlayer p) {
        FreightSheet sheet = SESSIONS.get(p.getUUID());
        // The identity check rejects a sheet that belongs to a different ServerPlayer instance
        // with the same UUID.
        return sheet != null && sheet.player == p ? sheet : null;
    }

    public static void close(FreightSheet sheet) { SESSIONS.remove(sheet.player.getUUID(), sheet); }
    /**
     * Drops every sheet whose player is on the given server, valid or not.
     */
    public static void stop(MinecraftServer server) { SESSIONS.values().removeIf(sheet -> sheet.player.level().getServer() == server); }
    /** Drops this server's sessions that are no longer valid. */
    public static void expire(MinecraftServer server) {
        SESSIONS.values().removeIf(sheet -> sheet.player.level().getServer() == server && !sheet.valid());
    }

    /** Confirmation is bound to the ticket it was issued for. */
    public boolean matchesTicket(UUID ticket) { return this.ticket.equals(ticket); }

    /**
     * Every condition must hold: this is still the registered sheet, the player is the online
     * instance with a connection accepting messages, the expiry tick has not passed, the station
     * still exists and is editable, and the player is viewing this sheet.
     */
    public boolean valid() {
        ServerPlayer p = player;
        var server = p.level().getServer();
        StationState.Station station = StationState.get(server).at(source);
        return SESSIONS.get(p.getUUID()) == this && server.getPlayerList().getPlayer(p.getUUID()) == p && p.connection != null && p.connection.isAcceptingMessages()
            && p.level().getGameTime() <= expires && FreightRuntime.context(p) && station != null && StationService.edit(p, station)
            && (p.containerMenu instanceof FreightMenu menu && menu.sheet == this
                // Bridged players hold no container menu while the form is open.
                || FunctionMenus.bridged(p)
                    && p.containerMenu == p.inventoryMenu);
    }

    /**
     * Orders owned by the player where this desk is the plan's source or destination, in the order
     * state.all() yields; empty when there is no freight state.
     */
    private List<FreightState.Order> orders() {
        FreightState state = FreightRuntime.state(player.level().getServer());
        return state == null ? List.of() : state.all().stream()
            .filter(order -> order.plan().owner().equals(player.getUUID()) && (order.plan().source().equals(source) || order.plan().destination().equals(source))).toList();
    }

    /**
     * Returns null in draft mode; otherwise it keeps the selected order if it still exists, or
     * else falls back to the first match and stores that id, and with no matches it clears the
     * selection.
     */
    public FreightState.Order order() {
        if (draft) return null;
        List<FreightState.Order> choices = orders();
        FreightState.Order selected = choices.stream().filter(order -> order.plan().id().equals(selectedOrder)).findFirst()
            .orElse(choices.isEmpty() ? null : choices.getFirst());
        selectedOrder = selected == null ? null : selected.plan().id();
        return selected;
    }

    /**
     * The player's other stations in the same dimension, sorted by name so cycling visits them in
     * a stable order.
     */
    private List<StationState.Station> destinations() {
        return StationState.get(player.level().getServer()).all().stream()
            .filter(value -> value.owner().equals(player.getUUID()) && value.desk().dimension().equals(source.dimension()) && !value.desk().equals(source))
            .sorted(Comparator.comparing(StationState.Station::name)).toList();
    }

    /**
     * Returns the value after current, wrapping at the end; a current not in the list yields the
     * first, e.g. cycle(64, 8, 16, 32, 64) and cycle(20, 8, 16, 32, 64) both give 8.
     */
    private static int cycle(int current, int... values) {
        for (int i = 0; i < values.length; i++) if (values[i] == current) return values[(i + 1) % values.length];
        return values[0];
    }

    private static <T> T next(List<T> values, T current) {
        // A null or vanished current gives index -1, so the first element is chosen; the last
        // wraps to the first, and an empty list gives null.
        return values.isEmpty() ? null : values.get((values.indexOf(current) + 1) % values.size());
    }

    /**
     * Distinct supported items in the station's loader container, one single-count copy per item
     * and component set, in slot order.
     */
    private List<ItemStack> products() {
        StationState.Station station = StationState.get(player.level().getServer()).at(source);
        BlockPos pos = station == null ? null : FreightRuntime.loader(player.level(), station);
        ArrayList<ItemStack> out = new ArrayList<>();
        if (pos != null && player.level().getBlockEntity(pos) instanceof Container input) {
            for (int i = 0; i < input.getContainerSize(); i++) {
                ItemStack stack = input.getItem(i);
                if (!stack.isEmpty() && FreightItems.supported(player.level(), stack) && out.stream().noneMatch(value -> ItemStack.isSameItemSameComponents(value, stack))) out.add(stack.copyWithCount(1));
            }
        }
        return out;
    }

    /**
     * Returns false only when the request is rejected up front; an accepted request always returns
     * true and reports its outcome through feedback.
     */
    public boolean act(UUID nonce, int action) {
        if (!player.level().getServer().isSameThread()) throw new IllegalStateException("Freight authority requires server thread");
        // Throttle example: last action at tick 100, a request at 101 gives 1 < 2 and is rejected,
        // one at 102 passes.
        if (!valid() || !ticket.equals(nonce) || action < 0 || action > 11 || player.level().getGameTime() - lastAction < 2L) return false;
        // The ticket is consumed before dispatch, so even an action that changes nothing needs a
        // new snapshot before the next request.
        ticket = UUID.randomUUID();
        lastAction = player.level().getGameTime();
        expires = lastAction + 20L * 60L;
        FreightState state = FreightRuntime.state(player.level().getServer());
        // Read before dispatch, so the branches below see the selection as it was when this
        // request arrived.
        FreightState.Order o = order();
        // Back to the station screen.
        if (action == 10) {
            close(this);
            if (player.containerMenu instanceof FreightMenu) player.closeContainer();
            StationService.open(player, source);
            return true;
        }
        // Help works even without freight state, adding the selected order's status when there is
        // one.
        if (action == 9) {
            player.sendSystemMessage(FreightRuntime.text("help"));
            if (o != null) player.sendSystemMessage(TransportAdvice.observed(o.run().paused() ? "paused" : o.run().reason(), FreightRuntime.text("reason." + o.run().reason())).document());
            return true;
        }
        if (state == null) { feedback = "authority"; return true; }
        // Steps through the orders, then one extra draft slot, then back; with two orders, draft
        // gives at=2 and next=0, and the second order gives next=2, which is the draft slot. With
        // no orders it stays in draft, and a selection not found gives at=-1, so the first order
        // is chosen.
        if (action == 11) {
            List<FreightState.Order> choices = orders();
            int at = draft ? choices.size() : -1;
            for (int i = 0; i < choices.size(); i++) if (choices.get(i).plan().id().equals(selectedOrder)) at = i;
            int next = (at + 1) % (choices.size() + 1);
            draft = next == choices.size();
            selectedOrder = draft ? null : choices.get(next).plan().id();
            cancelUntil = 0;
            feedback = "configure";
            return true;
        }
        if (o != null) {
            // Order actions need the ticket to have been issued for this same order and revision.
            if (!o.plan().id().equals(ticketOrder) || o.run().revision() != ticketRevision) { feedback = "selection_changed"; return true; }
            // Any other action disarms a pending cancel confirmation; actions 0–6 otherwise do
            // nothing while an order is selected.
            if (action != 8) cancelUntil = 0;
            if (action == 7) feedback = FreightRuntime.pause(player, o.plan().id(), o.run().revision()) ? "changed" : "selection_changed";
            else if (action == 8 && o.run().paused()) {
                if (cancelUntil > lastAction) {
                    boolean removed = FreightRuntime.cancel(player, o.plan().id(), o.run().revision());
                    feedback = removed ? "cancelled" : "selection_changed";
                    if (removed) { draft = true; selectedOrder = null; }
                    cancelUntil = 0;
                } else { cancelUntil = lastAction + 100L; feedback = "cancel_confirm"; }
            }
            return true;
        }
        // Reached when no order is shown, in draft mode or with no matching orders; actions 7 and
        // 8 fall through without effect.
        StationState.Station station = StationState.get(player.level().getServer()).at(source);
        switch (action) {
            case 0 -> { List<UUID> values = FreightRuntime.candidates(player.level(), station).stream().map(Entity::getUUID).toList(); cargo = next(values, cargo); }
            case 1 -> { List<GlobalPos> values = destinations().stream().map(StationState.Station::desk).toList(); destination = next(values, destination); }
            // Steps to the product after the current one, by item and components, and stores a
            // copy so later changes to the list entry never reach it.
            case 2 -> { List<ItemStack> values = products(); int old = -1; for (int i = 0; i < values.size(); i++) if (ItemStack.isSameItemSameComponents(values.get(i), product)) old = i; product = values.isEmpty() ? ItemStack.EMPTY : values.get((old + 1) % values.size()).copy(); if (values.isEmpty()) feedback = "filter_missing_or_large"; }
            case 3 -> batch = cycle(batch, 8, 16, 32, 64);
            case 4 -> reserve = cycle(reserve, 0, 8, 16, 32, 64);
            case 5 -> goal = cycle(goal, 32, 64, 128, 320);
            case 6 -> {
                StationState.Station target = destination == null ? null : StationState.get(player.level().getServer()).at(destination);
                // create returns a feedback key, and "created" is the only key treated as success.
                feedback = cargo == null || target == null || product.isEmpty() ? "selection_missing" : FreightRuntime.create(player, station, target, cargo, product, batch, reserve, goal);
                if (feedback.equals("created")) {
                    ContextTutorial.observed(player, "transport");
                    draft = false;
                    // Leaves draft mode and selects the order now attached to the chosen cart.
                    selectedOrder = state.forCart(cargo).plan().id();
                }
            }
        }
        return true;
    }

    /** Single, complete serialization boundary for the in-world interface. */
    public CompoundTag snapshot() {
        CompoundTag data = new CompoundTag();
        StationState stations = StationState.get(player.level().getServer());
        StationState.Station src = stations.at(source); StationState.Station target = destination == null ? null : stations.at(destination);
        FreightState.Order o = order(); List<FreightState.Order> choices = orders();
        data.putInt("order_count", choices.size());
        // 1-based position of the shown order; 0 means the draft is shown.
        data.putInt("order_index", o == null ? 0 : choices.indexOf(o) + 1);
        UUID id = o == null ? null : o.plan().id(); long revision = o == null ? -1L : o.run().revision();
        // A new ticket whenever the shown order or its revision changes, which also disarms a
        // pending cancel so a confirmation never carries over to another order.
        if (!Objects.equals(id, ticketOrder) || revision != ticketRevision) { ticket = UUID.randomUUID(); ticketOrder = id; ticketRevision = revision; cancelUntil = 0; }
        data.putString("ticket", ticket.toString());
        data.putString("source", src == null ? "" : src.name());
        data.putString("destination", target == null ? "" : target.name());
        // Only the first eight characters of the UUID string are shown.
        data.putString("cart", cargo == null ? "" : cargo.toString().substring(0, 8));
        data.putInt("batch", batch); data.putInt("reserve", reserve); data.putInt("goal", goal);
        data.putString("feedback", feedback);
        data.putBoolean("existing", o != null);
        data.putBoolean("confirm_cancel", cancelUntil > player.level().getGameTime());
        // For an existing order, the plan's values overwrite the draft values written above.
        if (o != null) {
            FreightState.Plan plan = o.plan(); FreightState.Run run = o.run();
            StationState.Station a = stations.at(plan.source()); StationState.Station b = stations.at(plan.destination());
            data.putString("source", a == null ? "" : a.name()); data.putString("destination", b == null ? "" : b.name());
            data.putString("cart", plan.cargo().toString().substring(0, 8));
            data.putInt("batch", plan.batch()); data.putInt("reserve", plan.reserve()); data.putInt("goal", plan.goal());
            data.putInt("aboard", run.observed()); data.putLong("delivered", run.delivered()); data.putLong("trips", run.trip());
            data.putString("phase", run.phase().toLowerCase(Locale.ROOT)); data.putString("reason", run.reason()); data.putBoolean("paused", run.paused());
        }
        // Reuses id for the draft cart or the order's cart; a cart not found in the player's level
        // gets no cart_label.
        Entity selected = (id = o == null ? cargo : o.plan().cargo()) == null ? null : player.level().getEntity(id);
        if (selected != null) {
            // Unnamed carts are labelled by their position.
            BlockPos at = selected.blockPosition();
            data.putString("cart_label", selected.hasCustomName() ? selected.getCustomName().getString() : at.getX() + ", " + at.getY() + ", " + at.getZ());
        }
        return data;
    }
    /**
     * Gives the order's filter or the draft product as a copy, and an empty stack when the item is
     * not supported.
     */
    public ItemStack product() {
        FreightState.Order o = order(); ItemStack stack = o == null ? product : o.plan().filter();
        return FreightItems.supported(player.level(), stack) ? stack.copy() : ItemStack.EMPTY;
    }
}
