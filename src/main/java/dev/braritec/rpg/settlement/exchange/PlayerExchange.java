/*
 * Runs player-to-player item trades on the server: a sender invites a nearby player, the recipient
 * accepts through a click-to-run command token, and both get an ExchangeMenu bound to a shared
 * Session. Static maps hold pending invitations by token, active sessions by each participant's
 * UUID, and each sender's last invite tick, and the per-tick hook drives expiry and revalidation.
 * Each player toggles inventory slots into their offer list. Any change clears both acceptances.
 * When both accept, both resulting inventories are computed first, and only then are the sessions
 * closed and the swap applied inside an EconomyJournal run.
 */
package dev.braritec.rpg.settlement.exchange;

import com.mojang.brigadier.CommandDispatcher;

import dev.braritec.rpg.classarena.ArenaJournal;
import dev.braritec.rpg.permissions.EquipmentBoundary;
import dev.braritec.rpg.permissions.MechanicalRules;
import dev.braritec.rpg.permissions.PermissionFeedback;
import dev.braritec.rpg.profession.ProfessionTrade;
import dev.braritec.rpg.settlement.CivicInventory;
import dev.braritec.rpg.settlement.CivicRuntime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;

public final class PlayerExchange {
    /**
     * Prefixes every key with the exchange namespace, so text("choose") resolves to the key
     * "exchange.braritec_rpg.choose" with the given format arguments.
     */
    public static MutableComponent text(String key, Object... args) { return Component.translatable("exchange.braritec_rpg." + key, args); }
    public static final String TITLE_PREFIX = "Intercambio · ";

    private record Invitation(UUID sender, UUID recipient, long until) {}

    /**
     * Keyed by a random token rather than by player, so the token in the clickable command
     * identifies exactly one invitation.
     */
    private static final Map<UUID, Invitation> INVITES = new HashMap<>();
    /**
     * One Session is stored twice, under both participants' UUIDs, so loops over values must
     * deduplicate.
     */
    private static final Map<UUID, Session> ACTIVE = new HashMap<>();
    /**
     * Server tick of each sender's most recent invite, used for the 200-tick invite cooldown.
     */
    private static final Map<UUID, Long> REQUESTED = new HashMap<>();

    public record Offer(int slot, ItemStack item) {}

    public static final class Session {
        public final ServerPlayer a;
        public final ServerPlayer b;
        /**
         * first holds a's offers and second holds b's; offers(player) picks between them by
         * reference identity with a.
         */
        public final List<Offer> first = new ArrayList<>();
        public final List<Offer> second = new ArrayList<>();
        public boolean acceptedA;
        public boolean acceptedB;
        public boolean closed;
        public boolean opening = true;
        public long changed;
        public long expires;
        public int revision;
        /**
         * Status shown to both players. reset and confirm overwrite it, then call refresh so open
         * menus redraw it.
         */
        public Component status = text("choose");

        Session(ServerPlayer a, ServerPlayer b) {
            this.a = a;
            this.b = b;
            this.changed = tick(a);
            // The deadline is set once, 2400 ticks after creation; reset does not extend it, so
            // even an active trade ends at that point.
            this.expires = changed + 2400;
        }

        public ServerPlayer other(ServerPlayer player) {
            return player == a ? b : a;
        }

        public List<Offer> offers(ServerPlayer player) {
            return player == a ? first : second;
        }

        public boolean accepted(ServerPlayer player) {
            return player == a ? acceptedA : acceptedB;
        }

        /**
         * A true match from TRADE_RANGE is treated as a failure. The record carries liveness,
         * same-level, squared distance and the not-yet-expired flag.
         */
        public boolean valid() {
            return !MechanicalRules.TRADE_RANGE.matches(new MechanicalRules.Exchange(
                    !closed && EconomyRealm.player(a) && EconomyRealm.player(b),
                    a.level() == b.level(), a.distanceToSqr(b), tick(a) < expires));
        }

        public void reset(String reason) { reset(Component.literal(reason)); }

        /**
         * Every edit passes through here, so any change to either offer clears both acceptances
         * and restarts the 20-tick review delay that confirm enforces via changed.
         */
        public void reset(Component reason) {
            acceptedA = acceptedB = false;
            revision++;
            changed = tick(a);
            status = reason;
            refresh();
        }

        public void refresh() {
            for (ServerPlayer player : List.of(a, b)) if (player.containerMenu instanceof ExchangeMenu menu
                    && menu.session == this) menu.refresh();
        }

        /**
         * Drops any offer whose slot became locked, whose inventory stack no longer matches the
         * stored copy, or whose item stopped being transferable. It loops over a copy of each list
         * so entries can be removed from the live list mid-loop. Returns false when anything was
         * dropped.
         */
        public boolean unchanged() {
            boolean same = true;
            for (ServerPlayer player : List.of(a, b)) {
                for (Offer offer : new ArrayList<>(offers(player))) {
                    if (!CivicRuntime.platform().unlocked(player, offer.slot())
                            || !ItemStack.matches(player.getInventory().getItem(offer.slot()), offer.item())
                            || !EquipmentBoundary.transferable(offer.item())) {
                        offers(player).remove(offer);
                        same = false;
                    }
                }
            }
            // Only resets when the TRADE_CHANGE rule matches a detected change, which also clears
            // acceptances.
            if (MechanicalRules.TRADE_CHANGE.matches(!same)) reset(MechanicalRules.TRADE_CHANGE.messageComponent());
            return same;
        }

        /**
         * Toggles a slot: selecting an already offered slot withdraws it, otherwise the current
         * stack is added. Only the 36 main inventory slots (0 to 35) are accepted.
         */
        public void select(ServerPlayer player, int slot) {
            if (!valid() || slot < 0 || slot >= 36 || !CivicRuntime.platform().unlocked(player, slot)) return;
            List<Offer> list = offers(player);
            Optional<Offer> old = list.stream().filter(entry -> entry.slot() == slot).findFirst();
            if (old.isPresent()) list.remove(old.get());
            else {
                ItemStack item = player.getInventory().getItem(slot);
                // Empty or non-transferable stacks are refused, and each side may offer at most 9
                // stacks.
                if (item.isEmpty() || !EquipmentBoundary.transferable(item) || list.size() >= 9) {
                    PermissionFeedback.show(player, text("offer_limit"));
                    return;
                }
                // Stores a copy so later inventory changes can be detected by unchanged comparing
                // against it.
                list.add(new Offer(slot, item.copy()));
            }
            reset(text("changed"));
        }

        public void confirm(ServerPlayer player) {
            if (!valid()) { cancel(this, text("context_changed")); return; }
            if (!unchanged()) return;
            // Blocks confirmation until 20 ticks have passed since the last reset, so a player
            // cannot accept an offer the instant it changes.
            if (tick(a) - changed < 20) { PermissionFeedback.show(player, text("review_before")); return; }
            if (first.isEmpty() && second.isEmpty()) { PermissionFeedback.show(player, text("empty")); return; }
            if (player == a) acceptedA = true; else if (player == b) acceptedB = true; else return;
            // Names a when a has accepted, otherwise b. After both accept it still shows a's name.
            status = text("confirmed_by", acceptedA ? a.getGameProfile().name() : b.getGameProfile().name());
            refresh();
            // Returns early while the commit rule does not match, for example when only one side
            // has accepted yet.
            if (!MechanicalRules.TRADE_COMMIT.matches(new MechanicalRules.Confirmation(true,
                    acceptedA, acceptedB, !first.isEmpty() || !second.isEmpty(), tick(a) - changed))) return;
            // Both outcomes are built before anything is touched; a null from either means a moved
            // stack or insufficient space, and the trade stays open with acceptances cleared.
            List<ItemStack> afterA = received(a, first, second);
            List<ItemStack> afterB = received(b, second, first);
            if (afterA == null || afterB == null) { reset(text("space")); return; }
            // closed is set before the containers close, so any cancel call for this session
            // afterwards returns immediately instead of sending a cancellation.
            closed = true;
            ACTIVE.remove(a.getUUID());
            ACTIVE.remove(b.getUUID());
            a.closeContainer();
            b.closeContainer();
            boolean done = EconomyJournal.run(List.of(a, b), "player_exchange", () -> {
                // Profession credit is skipped when both sides offer the same set of item types,
                // e.g. diamonds for diamonds.
                if (!first.stream().map(entry -> entry.item().getItem()).collect(Collectors.toSet()).equals(
                        second.stream().map(entry -> entry.item().getItem()).collect(Collectors.toSet()))) {
                    ProfessionTrade.exchanged(a, b, second.stream().map(Offer::item).toList());
                    ProfessionTrade.exchanged(b, a, first.stream().map(Offer::item).toList());
                }
                CivicInventory.restore(a, afterA);
                CivicInventory.restore(b, afterB);
                return true;
            });
            for (ServerPlayer recipient : List.of(a, b)) PermissionFeedback.show(recipient, done
                    ? text("saving") : text("stopped"));
        }

    }

    // Builds the player's inventory as it would be after the trade; null if an offer moved or the incoming items don't fit.
    private static List<ItemStack> received(ServerPlayer player, List<Offer> own, List<Offer> incoming) {
        List<ItemStack> copy = CivicInventory.snapshot(player);
        for (Offer offer : own) {
            // Any offered slot whose stack no longer matches the stored copy aborts the whole
            // trade.
            if (!ItemStack.matches(copy.get(offer.slot()), offer.item())) return null;
            copy.set(offer.slot(), ItemStack.EMPTY);
        }
        for (Offer in : incoming) {
            ItemStack left = in.item().copy();
            ProfessionTrade.mark(left);
            // Pass 0 tops up existing stacks of the same item and components; pass 1 fills empty
            // unlocked slots. Example: 70 items (max 64) with an existing stack of 60 gives +4 in
            // pass 0, then 64 and 2 in two empty slots.
            for (int pass = 0; pass < 2; pass++) {
                for (int slot = 0; slot < 36 && !left.isEmpty(); slot++) {
                    if (!CivicRuntime.platform().unlocked(player, slot)) continue;
                    ItemStack old = copy.get(slot);
                    if (pass == 0 && !old.isEmpty() && ItemStack.isSameItemSameComponents(old, left)) {
                        int count = Math.min(left.getCount(), Math.max(0, old.getMaxStackSize() - old.getCount()));
                        old.grow(count);
                        left.shrink(count);
                    } else if (pass == 1 && old.isEmpty()) {
                        int count = Math.min(left.getCount(), left.getMaxStackSize());
                        copy.set(slot, left.copyWithCount(count));
                        left.shrink(count);
                    }
                }
            }
            // Leftover after both passes means no room, so the caller cancels the commit.
            if (!left.isEmpty()) return null;
        }
        return copy;
    }

    private static long tick(ServerPlayer player) {
        return player.level().getServer().getTickCount();
    }

    /**
     * A player is free only when the journal is ready, they are a valid economy participant, they
     * are not already in a session, and ArenaJournal allows capture.
     */
    private static boolean free(ServerPlayer player) {
        return EconomyJournal.ready() && EconomyRealm.player(player) && !ACTIVE.containsKey(player.getUUID())
                && ArenaJournal.canCapture(player);
    }

    public static int invite(ServerPlayer sender, ServerPlayer recipient) {
        if (MechanicalRules.TRADE_RANGE.matches(new MechanicalRules.Exchange(
                sender != recipient && free(sender) && free(recipient), sender.level() == recipient.level(),
                sender.distanceToSqr(recipient), true))) {
            PermissionFeedback.show(sender, MechanicalRules.TRADE_RANGE.messageComponent());
            return 0;
        }
        // The -600 default makes a first invite always pass, since any tick count minus -600 is at
        // least 600, which exceeds the 200-tick cooldown.
        if (tick(sender) - REQUESTED.getOrDefault(sender.getUUID(), -600L) < 200) {
            PermissionFeedback.show(sender, text("invite_wait"));
            return 0;
        }
        REQUESTED.put(sender.getUUID(), tick(sender));
        // A new invite replaces the sender's previous one and also purges all expired invitations.
        INVITES.entrySet().removeIf(entry -> entry.getValue().sender.equals(sender.getUUID())
                || entry.getValue().until < tick(sender));
        UUID key = UUID.randomUUID();
        // Valid for 600 ticks, the same span reported as 30 in the invite_sent message.
        INVITES.put(key, new Invitation(sender.getUUID(), recipient.getUUID(), tick(sender) + 600));
        recipient.sendSystemMessage(text("invitation", sender.getGameProfile().name())
                .withStyle(style -> style.withClickEvent(new ClickEvent.RunCommand("/intercambiar aceptar " + key))));
        PermissionFeedback.show(sender, text("invite_sent", 30));
        return 1;
    }

    public static int accept(ServerPlayer recipient, UUID token) {
        Invitation invite = INVITES.get(token);
        if (invite == null || !invite.recipient.equals(recipient.getUUID())) {
            PermissionFeedback.show(recipient, text("invite_unavailable"));
            return 0;
        }
        // The token is consumed before the remaining checks, so a failed acceptance cannot be
        // retried with it.
        INVITES.remove(token);
        ServerPlayer sender = recipient.level().getServer().getPlayerList().getPlayer(invite.sender);
        // The sender must still be online, and both players must be free and in range with the
        // invitation unexpired.
        if (sender == null || MechanicalRules.TRADE_RANGE.matches(new MechanicalRules.Exchange(
                free(sender) && free(recipient), sender.level() == recipient.level(),
                sender.distanceToSqr(recipient), invite.until >= tick(recipient)))) {
            PermissionFeedback.show(recipient, text("invite_unavailable"));
            return 0;
        }
        Session session = new Session(sender, recipient);
        ACTIVE.put(sender.getUUID(), session);
        ACTIVE.put(recipient.getUUID(), session);
        for (ServerPlayer player : List.of(sender, recipient)) {
            player.openMenu(new SimpleMenuProvider((id, inventory, ignored) -> new ExchangeMenu(id, inventory, player, session),
                    text("title", session.other(player).getGameProfile().name())));
        }
        // opening is cleared only after both menus have been requested.
        session.opening = false;
        // If either player did not end up in an ExchangeMenu, the half-opened session is torn
        // down.
        if (!(sender.containerMenu instanceof ExchangeMenu) || !(recipient.containerMenu instanceof ExchangeMenu)) {
            cancel(session, text("open_failed"));
            return 0;
        }
        return 1;
    }

    public static Session session(ServerPlayer player) { return ACTIVE.get(player.getUUID()); }

    public static void cancel(Session session, String reason) { cancel(session, Component.literal(reason)); }

    /**
     * Idempotent through the closed flag. It closes a player's screen only if that screen is this
     * session's menu.
     */
    public static void cancel(Session session, Component reason) {
        if (session == null || session.closed) return;
        session.closed = true;
        for (ServerPlayer player : List.of(session.a, session.b)) {
            ACTIVE.remove(player.getUUID());
            if (player.containerMenu instanceof ExchangeMenu menu && menu.session == session) player.closeContainer();
            PermissionFeedback.show(player, reason);
        }
    }

    /**
     * Also drops every invitation sent by or to the leaving player, plus their cooldown entry.
     */
    public static void disconnect(ServerPlayer player) {
        cancel(session(player), text("cancelled_retained"));
        INVITES.entrySet().removeIf(entry -> entry.getValue().sender.equals(player.getUUID())
                || entry.getValue().recipient.equals(player.getUUID()));
        REQUESTED.remove(player.getUUID());
    }

    public static void tick(MinecraftServer server) {
        EconomyJournal.tick();
        // A HashSet copy deduplicates the doubly stored sessions and lets cancel remove map
        // entries during the loop.
        for (Session session : new HashSet<>(ACTIVE.values())) {
            if (!session.valid()) cancel(session, text("cancelled_retained"));
            else session.unchanged();
        }
        INVITES.entrySet().removeIf(entry -> entry.getValue().until < server.getTickCount());
    }

    /**
     * Clears all in-memory trade state before starting the journal for the new server.
     */
    public static void start(MinecraftServer server) { ACTIVE.clear(); INVITES.clear(); REQUESTED.clear(); EconomyJournal.start(server); }
    /**
     * Stops the journal first, then cancels every open session with the server_closed message.
     */
    public static void stop() { EconomyJournal.stop(); for (Session session : new HashSet<>(ACTIVE.values())) cancel(session, text("server_closed")); INVITES.clear(); REQUESTED.clear(); }

    public static void commands(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The aceptar subcommand matches the command text embedded in the invitation's click
        // event, so clicking the chat message accepts it.
        dispatcher.register(Commands.literal("intercambiar")
                .executes(context -> {
                    context.getSource().getPlayerOrException().sendSystemMessage(text("command_help"));
                    return 1;
                })
                .then(Commands.literal("proponer").then(Commands.argument("jugador", EntityArgument.player())
                        .executes(context -> invite(context.getSource().getPlayerOrException(), EntityArgument.getPlayer(context, "jugador")))))
                .then(Commands.literal("aceptar").then(Commands.argument("invitacion", UuidArgument.uuid())
                        .executes(context -> accept(context.getSource().getPlayerOrException(), UuidArgument.getUuid(context, "invitacion")))))
                .then(Commands.literal("cancelar").executes(context -> {
                    cancel(session(context.getSource().getPlayerOrException()), text("cancelled"));
                    return 1;
                })));
    }

    private PlayerExchange() {}
}
