/*
 * Runs town-to-town diplomacy: checks whether a player or town may negotiate, turns a menu choice
 * into a Quote, re-validates that quote against live state, and writes the result to
 * DiplomacyState. Treaties are then read back for gameplay: shared trade lowers duties, dependence
 * chains pass a patron's priority down, and defense pacts let guards enter and help allied towns.
 * A periodic tick expires stale treaties and lets natural towns answer offers or form pacts with
 * neighbours, one loaded town per interval. Per-server caches live in static weak maps that
 * clear(server) empties when a server stops.
 */
package dev.braritec.rpg.settlement.diplomacy;

import dev.braritec.rpg.economy.VillageCommissionState;
import dev.braritec.rpg.settlement.CivicRole;
import dev.braritec.rpg.settlement.CivicRuntime;
import dev.braritec.rpg.settlement.CivicState;
import dev.braritec.rpg.settlement.colony.ColonyCommerce;
import dev.braritec.rpg.settlement.colony.ColonyCommit;
import dev.braritec.rpg.settlement.colony.ColonyGovernment;
import dev.braritec.rpg.settlement.colony.ColonyRuntime;
import dev.braritec.rpg.settlement.colony.ColonyState;
import dev.braritec.rpg.settlement.colony.ColonyStore;
import dev.braritec.rpg.settlement.colony.ColonyTown;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;
import dev.braritec.rpg.settlement.exchange.EconomyRealm;
import dev.braritec.rpg.settlement.faction.FactionAffiliation;
import dev.braritec.rpg.settlement.faction.FactionCounter;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.LoggerFactory;

public final class DiplomacyService {
    /**
     * Fixed owner id that natural() requires as a town's actor. preview also uses it as the second
     * owner when the other town is missing.
     */
    private static final UUID COMMUNITY = new UUID(0L, 0L);
    /**
     * Per-guard result of assist(), kept for 20 ticks. Weak keys let unloaded villagers drop out,
     * and clear() removes them per server.
     */
    private static final Map<Villager, Aid> AID = new WeakHashMap<>();
    /**
     * Round-robin position into the list of loaded towns used by tick(). The stored value may grow
     * past the list size because tick() wraps it with floorMod.
     */
    private static final Map<MinecraftServer, Integer> CURSOR = new WeakHashMap<>();
    /**
     * Game time at which tick() may plan again. A missing entry reads as 0, so the first call
     * runs.
     */
    private static final Map<MinecraftServer, Long> NEXT = new WeakHashMap<>();
    /**
     * Server tick count of the last planning warning, used to log at most once every 1200 server
     * ticks.
     */
    private static final Map<MinecraftServer, Integer> WARNED = new WeakHashMap<>();

    public enum Operation { PROPOSE, ACCEPT, DECLINE, BREAK, POLICY }
    /**
     * Snapshot taken by preview() and rechecked by status(). The owners, the prior treaty object
     * and the expiry let confirm() reject a quote if anything changed after the player chose it.
     */
    public record Quote(Operation operation, String town, String other, TreatyKind kind, Treaty before,
            String policy, UUID firstOwner, UUID secondOwner, long until) {}
    /**
     * Cached assist() answer for one guard. A null point means "no destination" until the until
     * tick.
     */
    private record Aid(String town, BlockPos point, long until) {}

    private DiplomacyService() {}

    public static MutableComponent text(String key, Object... args) {
        // Prefixes every key, so text("contact") resolves "diplomacy.example_rpg.contact".
        // status() results are also used this way as "status." + code.
        return Component.translatable("diplomacy.example_rpg." + key, args);
    }

    public static long clock(MinecraftServer server) {
        // All treaty times use overworld game time, so every dimension shares one clock.
        return server.overworld().getGameTime();
    }

    public static boolean map(ItemStack stack) {
        return stack.is(Items.MAP) || stack.is(Items.FILLED_MAP);
    }

    public static boolean context(ServerPlayer player) {
        // Requires a still-connected player who is the same instance the player list holds for
        // that UUID and who is not mid item use. This rejects stale or replaced player objects.
        return EconomyRealm.playerView(player) && player.connection != null
                && player.connection.isAcceptingMessages()
                && player.level().getServer().getPlayerList().getPlayer(player.getUUID()) == player
                && !player.isUsingItem();
    }

    private static boolean available(ServerLevel level, ColonyTown town) {
        // A town counts as available only when its charter is enabled and in this level's
        // dimension, its centre chunk is loaded with a bell standing there, and no ledger or
        // commit/commerce lock is held. Most other checks build on this.
        return town != null && town.charter.enabled()
                && town.charter.dimension().equals(level.dimension().identifier().toString())
                && level.hasChunkAt(town.charter.center())
                && level.getBlockState(town.charter.center()).is(Blocks.BELL)
                && !ColonyCommit.ledgerBlocked(town)
                && !ColonyCommit.locked(level.getServer(), town.charter.town())
                && !ColonyCommerce.locked(level.getServer(), town.charter.town());
    }

    public static boolean council(ServerLevel level, ColonyTown town) {
        // The bell position itself must be permitted before the scan starts.
        if (!available(level, town) || !ColonyRuntime.permitted(level, town, town.charter.center(), false)) return false;
        boolean lectern = false;
        boolean desk = false;
        // A council needs both a lectern and a cartography table near the bell.
        for (BlockPos point : BlockPos.betweenClosed(
                town.charter.center().offset(-3, -1, -3), town.charter.center().offset(3, 1, 3))) {
            // Unloaded or unpermitted positions are skipped rather than failing, so a lectern
            // outside the town's claim does not count.
            if (!level.hasChunkAt(point) || !ColonyRuntime.permitted(level, town, point, false)) continue;
            BlockState state = level.getBlockState(point);
            lectern |= state.is(Blocks.LECTERN);
            desk |= state.is(Blocks.CARTOGRAPHY_TABLE);
            // Returns as soon as both blocks are seen. The box is 7 by 3 by 7, so at most 147
            // positions are read.
            if (lectern && desk) return true;
        }
        return false;
    }

    public static boolean viewing(ServerPlayer player, String town) {
        ColonyTown settlement = ColonyState.get(player.level().getServer()).town(town);
        // Distance squared of 64 means the player must stand within 8 blocks of the bell.
        return context(player) && settlement != null
                && player.blockPosition().distSqr(settlement.charter.center()) <= 64.0D
                && available(player.level(), settlement)
                && CivicRuntime.allowed(player, settlement.charter.center(), false);
    }

    public static boolean manager(ServerPlayer player, String town) {
        // Adds faction management rights on top of viewing(). status() requires both.
        return viewing(player, town)
                && FactionAffiliation.manager(player, ColonyState.get(player.level().getServer()).town(town));
    }

    public static void open(ServerPlayer player, String town) {
        // Opens the menu only from the bare inventory with nothing held on the cursor, so no item
        // on the cursor or other open container is left behind.
        if (!viewing(player, town) || player.containerMenu != player.inventoryMenu
                || !player.inventoryMenu.getCarried().isEmpty()) return;
        TreatyMenu.open(player, town);
    }

    public static boolean introduce(ServerPlayer player, Villager villager) {
        if (!map(player.getMainHandItem()) || !context(player)) return false;
        ColonyTown town = ColonyRuntime.town(villager);
        // Distance squared of 36 limits the player to 6 blocks from the villager, with line of
        // sight.
        if (town == null || villager.isBaby() || !villager.isAlive()
                || player.distanceToSqr(villager) > 36.0D || !player.hasLineOfSight(villager)
                || !viewing(player, town.charter.town())
                || !CivicRuntime.allowed(player, villager.blockPosition(), false)) return false;
        // Once the checks pass the method returns true even if recording throws, so the map use
        // still counts as handled and the player gets the recovery message instead.
        try {
            DiplomacyContacts.get(player.level().getServer()).observed(player.getUUID(), new DiplomacyContacts.Visit(
                    town.charter.town(), CivicRuntime.identity(villager).fullName(),
                    GlobalPos.of(player.level().dimension(), town.charter.center())), 16);
            player.sendOverlayMessage(text("contact", CivicRuntime.identity(villager).fullName(),
                    town.charter.center().toShortString()));
            // The menu opens only if recording did not already move the player into another
            // container.
            if (player.containerMenu == player.inventoryMenu) open(player, town.charter.town());
        } catch (RuntimeException ignored) {
            player.sendOverlayMessage(text("recovery"));
        }
        return true;
    }

    public static List<DiplomacyContacts.Visit> contacts(ServerPlayer player, String own) {
        ColonyState colonies = ColonyState.get(player.level().getServer());
        // Keeps only contacts that are other towns, still exist, are enabled and share the
        // player's current dimension. These feed the contact check in status().
        return DiplomacyContacts.get(player.level().getServer()).visits(player.getUUID()).stream()
                .filter(visit -> {
                    ColonyTown town = colonies.town(visit.town());
                    return !own.equals(visit.town()) && town != null && town.charter.enabled()
                            && town.charter.dimension().equals(player.level().dimension().identifier().toString());
                }).toList();
    }

    public static boolean owners(MinecraftServer server, Treaty treaty) {
        ColonyState colonies = ColonyState.get(server);
        ColonyTown first = colonies.town(treaty.first());
        ColonyTown second = colonies.town(treaty.second());
        // A treaty stays valid only while both towns exist in the treaty's dimension and their
        // current charter actors are the owners recorded when it was made. Any change of owner
        // makes the treaty fail here.
        return first != null && second != null
                && treaty.dimension().equals(first.charter.dimension())
                && treaty.dimension().equals(second.charter.dimension())
                && treaty.firstOwner().equals(first.charter.actor())
                && treaty.secondOwner().equals(second.charter.actor());
    }

    private static boolean enabled(MinecraftServer server) {
        return DiplomacyConfig.get(server).filter(DiplomacyConfig::enabled).isPresent();
    }

    public static boolean live(MinecraftServer server, Treaty treaty) {
        // owners() runs before the town lookups, so both towns are known to exist when their
        // enabled flags are read.
        return treaty != null && treaty.active(clock(server)) && enabled(server) && owners(server, treaty)
                && ColonyState.get(server).town(treaty.first()).charter.enabled()
                && ColonyState.get(server).town(treaty.second()).charter.enabled();
    }

    public static List<Treaty> agreements(MinecraftServer server, String town) {
        // DiplomacyState.open() gives the town's open treaties at the current clock. Each is then
        // checked with live(), so a disabled config or a changed owner hides it before tick()
        // closes it.
        return DiplomacyState.get(server).open(town, clock(server)).stream()
                .filter(treaty -> live(server, treaty)).toList();
    }

    public static boolean trading(MinecraftServer server, String first, String second) {
        // True only for two different towns that share a live treaty whose kind allows trade.
        return first != null && second != null && !first.equals(second) && agreements(server, first).stream()
                .anyMatch(treaty -> treaty.kind().trade() && treaty.involves(second));
    }

    public static int duty(ServerPlayer player, String source, String destination, int ordinary) {
        try {
            // A trade treaty halves the duty, rounding up, with a floor of 1. For example 5
            // becomes 3 and 1 stays 1. Any failure falls back to the ordinary amount.
            return trading(player.level().getServer(), source, destination) ? Math.max(1, (ordinary + 1) / 2) : ordinary;
        } catch (RuntimeException ignored) {
            return ordinary;
        }
    }

    // Follows dependence treaties up to the patron town and uses its priority.
    public static String priority(ServerLevel level, ColonyTown own) {
        try {
            // With diplomacy disabled every town keeps its own priority.
            if (!enabled(level.getServer())) return own.charter.priority();
            String at = own.charter.town();
            Set<String> seen = new HashSet<>();
            ColonyState colonies = ColonyState.get(level.getServer());
            for (int depth = 0; depth < 8; depth++) {
                // Revisiting a town means the dependence chain loops, so the town's own priority
                // is used.
                if (!seen.add(at)) return own.charter.priority();
                String current = at;
                // Only a treaty where the current town is the first party, the dependent side, is
                // followed, and its second party becomes the next step.
                Treaty dependency = agreements(level.getServer(), at).stream()
                        .filter(treaty -> treaty.kind() == TreatyKind.DEPENDENCE && treaty.first().equals(current))
                        .findFirst().orElse(null);
                // The chain ends at a town with no outgoing dependence. For example, if A depends
                // on B and B on C, A takes C's priority. A missing patron falls back to the town's
                // own value.
                if (dependency == null) {
                    ColonyTown patron = colonies.town(at);
                    return patron == null ? own.charter.priority() : patron.charter.priority();
                }
                at = dependency.second();
            }
            return own.charter.priority();
        } catch (RuntimeException ignored) {
            return own.charter.priority();
        }
    }

    public static Component priorityExplanation(ServerLevel level, ColonyTown town) {
        String effective = priority(level, town);
        // Shows local priority when the result matches the town's own value, even if it came
        // through a patron. Otherwise both the followed and the own priority are shown.
        return effective.equals(town.charter.priority()) ? text("local_priority")
                : text("following_priority", ColonyRuntime.text("priority." + effective),
                ColonyRuntime.text("priority." + town.charter.priority()));
    }

    public static boolean defenseArea(ServerLevel level, ColonyTown own, BlockPos point) {
        // Positions inside the town's own permitted area always pass. Defense treaties only widen
        // this.
        if (ColonyRuntime.permitted(level, own, point, false)) return true;
        try {
            // An outside point needs a loaded chunk and boundary permission for this town's actor
            // before any ally is considered.
            if (!level.hasChunkAt(point)
                    || !ColonyRuntime.boundaryPermission(level, point, own.charter.actor(), false)) return false;
            for (Treaty treaty : agreements(level.getServer(), own.charter.town())) {
                if (!treaty.kind().defense()) continue;
                ColonyTown ally = ColonyState.get(level.getServer()).town(treaty.other(own.charter.town()));
                // Distance squared of 9216 means the ally's bell must be within 96 blocks of this
                // town's bell. The ally must also list a defense activity and permit the point.
                if (ally != null && ally.charter.center().distSqr(own.charter.center()) <= 9216.0D
                        && ally.charter.activities().contains("defense")
                        && ColonyRuntime.permitted(level, ally, point, false)) return true;
            }
        } catch (RuntimeException ignored) {
            return false;
        }
        return false;
    }

    public static boolean defenderArea(Villager guard, ServerLevel level, ColonyTown home, BlockPos point) {
        // Home positions pass. Elsewhere only defenders with an active assist destination may go.
        if (ColonyRuntime.permitted(level, home, point, false)) return true;
        if (!CivicRuntime.identity(guard).role().defender() || !defenseArea(level, home, point)) return false;
        BlockPos destination = assist(guard, level, home);
        if (destination == null) return false;
        for (Treaty treaty : agreements(level.getServer(), home.charter.town())) {
            if (!treaty.kind().defense()) continue;
            ColonyTown ally = ColonyState.get(level.getServer()).town(treaty.other(home.charter.town()));
            // The point must lie inside the specific ally that assist() chose, not just any
            // defense ally, so a guard cannot wander into a second allied town.
            if (ally != null && ally.charter.center().equals(destination) && ally.charter.contains(point)) return true;
        }
        return false;
    }

    // Sends the first healthy guard to an allied town under attack, as long as another guard stays home.
    public static BlockPos assist(Villager guard, ServerLevel level, ColonyTown own) {
        // No help leaves a town that is itself under attack.
        if (own.number("under_attack") > 0L || !CivicRuntime.identity(guard).role().defender()) return null;
        Aid cached = AID.get(guard);
        if (cached != null && cached.town().equals(own.charter.town()) && ColonyRuntime.now(level) <= cached.until()) {
            return cached.point();
        }
        // Writes a "no destination" entry before searching, so repeat calls in the next 20 ticks
        // return null cheaply even if the search fails or throws.
        AID.put(guard, new Aid(own.charter.town(), null, ColonyRuntime.now(level) + 20L));
        // Looks at up to 48 residents and keeps awake, unengaged, adult defenders from this town
        // with at least 70 percent health.
        List<Villager> guards = CivicState.get(level.getServer()).residents(own.charter.town()).stream().limit(48)
                .map(resident -> knownGuard(level, resident.id()))
                .filter(n -> n != null && n.isAlive() && !n.isBaby() && !n.isSleeping()
                        && n.getTradingPlayer() == null
                        && CivicRuntime.identity(n).origin().equals(own.charter.town())
                        && CivicRuntime.identity(n).role().defender()
                        && n.getHealth() >= n.getMaxHealth() * 0.7F)
                .sorted(Comparator.comparing(n -> n.getUUID().toString())).toList();
        // The list is sorted by UUID text, so only the first healthy guard is sent. At least two
        // must qualify, and another one must be standing inside the town.
        if (guards.size() < 2 || guards.getFirst() != guard || guards.stream()
                .noneMatch(peer -> peer != guard && own.charter.contains(peer.blockPosition()))) return null;
        try {
            for (Treaty treaty : agreements(level.getServer(), own.charter.town())) {
                if (!treaty.kind().defense()) continue;
                ColonyTown ally = ColonyState.get(level.getServer()).town(treaty.other(own.charter.town()));
                long age = ally == null ? Long.MAX_VALUE : ColonyRuntime.now(level) - ally.number("alarm_seen");
                // The ally must be under attack with an alarm seen within the last 100 ticks, a
                // negative age meaning a clock skew. It must also be available, within 32 blocks
                // of the guard (distance squared 1024), and its bell must pass defenseArea().
                if (ally == null || age < 0L || age > 100L || ally.number("under_attack") <= 0L
                        || !available(level, ally)
                        || guard.blockPosition().distSqr(ally.charter.center()) > 1024.0D
                        || !defenseArea(level, own, ally.charter.center())) continue;
                BlockPos point = ally.charter.center();
                // The chosen bell position replaces the placeholder for 20 ticks.
                AID.put(guard, new Aid(own.charter.town(), point, ColonyRuntime.now(level) + 20L));
                return point;
            }
            return null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static Villager knownGuard(ServerLevel level, String id) {
        try {
            // Resident ids that are not valid UUID text give null instead of throwing, and so do
            // entities that are not villagers.
            return level.getEntity(UUID.fromString(id)) instanceof Villager villager ? villager : null;
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    private static boolean natural(ColonyTown town) {
        // Only natural towns owned by COMMUNITY whose enrollment counter equals 1 negotiate by
        // themselves. The other towns need a manager.
        return town != null && town.charter.enabled() && town.charter.origin().equals("natural")
                && COMMUNITY.equals(town.charter.actor())
                && town.number("faction/enrolled_new") == 1L;
    }

    private static Villager leader(ServerLevel level, ColonyTown town) {
        // Returns the first awake, living, adult resident holding the LEADER role who is still
        // eligible for it, or null when the town is unavailable.
        return !available(level, town) ? null : ColonyRuntime.residents(level, town).stream()
                .filter(candidate -> !candidate.isBaby() && candidate.isAlive()
                        && !candidate.isSleeping()
                        && CivicRuntime.identity(candidate).role() == CivicRole.LEADER
                        && ColonyGovernment.eligible(level, town, candidate, CivicRole.LEADER))
                .findFirst().orElse(null);
    }

    private static int food(ColonyTown town) {
        // Counts only bread, cooked cod and cooked salmon.
        return town.count(Items.BREAD) + town.count(Items.COOKED_COD)
                + town.count(Items.COOKED_SALMON);
    }

    private static long guards(ServerLevel level, ColonyTown town) {
        return ColonyRuntime.residents(level, town).stream()
                .filter(candidate -> !candidate.isBaby()
                        && CivicRuntime.identity(candidate).role().defender()).count();
    }

    private static boolean storedCounter(ColonyTown town) {
        // The counter store is looked up by the name kept in the town's faction/counter string. A
        // retired store counts as absent.
        ColonyStore store = town.stores.get(town.string("faction/counter"));
        return store != null && !store.retired;
    }

    private static boolean npcRivalConsent(MinecraftServer server, ColonyTown receiver,
            ColonyTown proposer, DiplomacyConfig configuration) {
        FactionAffiliation.Selection receiverFaction = FactionAffiliation.inspect(receiver);
        FactionAffiliation.Selection proposerFaction = FactionAffiliation.inspect(proposer);
        if (receiverFaction.invalid() || proposerFaction.invalid()) return false;
        // Unreadable faction data refuses. A receiver without a faction, or one not competing with
        // the proposer's faction, accepts.
        if (receiverFaction.faction() == null || !receiverFaction.faction().competing(proposerFaction.faction())) return true;
        UUID owner = proposer.charter.actor();
        // Against a rival faction the proposer must have a real owner, not COMMUNITY, whose
        // reputation with the receiving town reaches rivalReputation.
        return owner != null && !COMMUNITY.equals(owner)
                && VillageCommissionState.get(server)
                .standing(owner.toString(), receiver.charter.town()).reputation()
                >= configuration.rivalReputation();
    }

    private static boolean npcAgrees(ServerLevel level, ColonyTown self, ColonyTown other, TreatyKind kind) {
        String policy = DiplomacyState.get(level.getServer()).policy(self.charter.town());
        // Common refusals: the town is not natural, the partner is missing, disabled, in another
        // dimension or ledger-blocked, the town has no leader or council, or its policy or
        // priority is conserve or isolated.
        if (!natural(self) || other == null || !other.charter.enabled()
                || !other.charter.dimension().equals(level.dimension().identifier().toString())
                || ColonyCommit.ledgerBlocked(other)
                || leader(level, self) == null || !council(level, self)
                || policy.equals("isolated") || policy.equals("conserve")
                || self.charter.priority().equals("conserve")) return false;
        return switch (kind) {
            // Trade needs 8 food, a faction counter store on both sides, and 8 emeralds in each
            // town.
            case TRADE -> !policy.equals("defense") && food(self) >= 8
                    && FactionCounter.store(level, self) != null && storedCounter(other)
                    && self.count(Items.EMERALD) >= 8 && other.count(Items.EMERALD) >= 8;
            // Defense needs both towns to list a defense activity, 4 food, and at least two
            // defenders in the partner town.
            case DEFENSE -> !policy.equals("trade")
                    && self.charter.activities().contains("defense")
                    && other.charter.activities().contains("defense")
                    && food(self) >= 4 && guards(level, other) >= 2L;
            // Dependence needs 16 food and at least two of this town's own defenders.
            case DEPENDENCE -> !policy.equals("trade") && food(self) >= 16
                    && guards(level, self) >= 2L;
        };
    }

    public static Quote preview(ServerPlayer player, String town, String other, TreatyKind kind,
            Treaty before, Operation operation, String policy) {
        ColonyState colonies = ColonyState.get(player.level().getServer());
        ColonyTown first = colonies.town(town);
        ColonyTown second = colonies.town(other);
        // Returns null when the player's town is missing, and status() reports that as "choose".
        // The quote expires 200 ticks, about ten seconds, after the current clock.
        return first == null ? null : new Quote(operation, town, other, kind, before, policy,
                first.charter.actor(), second == null ? COMMUNITY : second.charter.actor(),
                clock(player.level().getServer()) + 200L);
    }

    public static String status(ServerPlayer player, Quote quote) {
        if (quote == null) return "choose";
        // Any loss of position, management rights or quote freshness reports "manager" before the
        // town is looked up.
        if (!context(player) || !viewing(player, quote.town()) || !manager(player, quote.town())
                || clock(player.level().getServer()) > quote.until()) return "manager";
        MinecraftServer server = player.level().getServer();
        ColonyState colonies = ColonyState.get(server);
        DiplomacyState diplomacy = DiplomacyState.get(server);
        ColonyTown first = colonies.town(quote.town());
        // Ownership must still match the snapshot, so a handover between preview and confirm is
        // caught.
        if (first == null || !Objects.equals(first.charter.actor(), quote.firstOwner())) return "ownership";
        if (!EconomyJournal.ready()) return "busy";
        if (quote.operation() == Operation.BREAK || quote.operation() == Operation.DECLINE) {
            Treaty treaty = quote.before();
            // Decline and break skip config and council checks. They only need the stored treaty
            // to be the same object as the quoted one: a break needs stage 1 (active) and a
            // decline needs stage 0 (pending).
            return treaty == null || diplomacy.treaty(treaty.id()) != treaty || !treaty.involves(quote.town())
                    || (quote.operation() == Operation.BREAK ? treaty.stage() != 1 : treaty.stage() != 0)
                    ? "changed" : "ready";
        }
        DiplomacyConfig configuration = DiplomacyConfig.get(server).filter(DiplomacyConfig::enabled).orElse(null);
        if (configuration == null) return "disabled";
        if (!council(player.level(), first)) return "council";
        if (quote.operation() == Operation.POLICY) {
            // A policy change needs a council but no partner town.
            return DiplomacyState.POLICIES.contains(quote.policy()) ? "ready" : "changed";
        }
        ColonyTown second = colonies.town(quote.other());
        if (second == null || !Objects.equals(second.charter.actor(), quote.secondOwner())
                || !first.charter.dimension().equals(second.charter.dimension())) return "ownership";
        if (!second.charter.enabled()) return "disabled";
        if (quote.operation() == Operation.ACCEPT) {
            Treaty treaty = quote.before();
            // Acceptance needs the identical pending treaty, addressed to this town, with both
            // owners unchanged.
            if (treaty == null || diplomacy.treaty(treaty.id()) != treaty
                    || !treaty.second().equals(quote.town()) || !treaty.pending(clock(server))
                    || !owners(server, treaty)) return "expired";
            // Accepting a dependence is refused if DiplomacyState reports it would close a cycle.
            return treaty.kind() == TreatyKind.DEPENDENCE && diplomacy.wouldCycle(
                    treaty.first(), treaty.second(), clock(server)) ? "cycle" : "ready";
        }
        // A new proposal needs a kind and a recorded contact with the other town, from
        // introduce().
        if (quote.kind() == null || contacts(player, quote.town()).stream()
                .noneMatch(contact -> contact.town().equals(quote.other()))) return "contact";
        if (!diplomacy.capacity(quote.town(), quote.other(), clock(server), configuration.maximumPerTown()))
            return "capacity";
        // After a town has negotiated, a new proposal must wait negotiationWaitTicks. A clock
        // earlier than the last negotiation also counts as waiting.
        if (diplomacy.negotiated(quote.town()) && (clock(server) < diplomacy.last(quote.town())
                || clock(server) - diplomacy.last(quote.town()) < configuration.negotiationWaitTicks())) {
            return "cooldown";
        }
        // A town may have only one open dependence in which it is the dependent side, and may not
        // create a cycle.
        if (quote.kind() == TreatyKind.DEPENDENCE && (diplomacy.wouldCycle(quote.town(), quote.other(), clock(server))
                || diplomacy.open(quote.town(), clock(server)).stream().anyMatch(treaty -> treaty.kind() == TreatyKind.DEPENDENCE
                        && treaty.first().equals(quote.town())))) {
            return "cycle";
        }
        FactionAffiliation.Selection firstFaction = FactionAffiliation.inspect(first);
        FactionAffiliation.Selection secondFaction = FactionAffiliation.inspect(second);
        if (firstFaction.invalid() || secondFaction.invalid()) return "recovery";
        // Proposing to a natural town of a rival faction needs the player's own reputation there
        // to reach rivalReputation. Proposing to a town with a human owner skips this.
        return natural(second) && firstFaction.faction() != null
                && firstFaction.faction().competing(secondFaction.faction()) && FactionAffiliation.reputation(
                player, quote.other()) < configuration.rivalReputation() ? "rival" : "ready";
    }

    public static String waiting(ServerPlayer player, Treaty treaty) {
        long now = clock(player.level().getServer());
        // A treaty that is not pending is reported as "clock_wait" if its proposal time is still
        // ahead, otherwise as "expired".
        if (!treaty.pending(now)) return now < treaty.proposed() ? "clock_wait" : "expired";
        if (!owners(player.level().getServer(), treaty)) return "ownership";
        ColonyTown receiver = ColonyState.get(player.level().getServer()).town(treaty.second());
        // Towns that are not natural answer only through their manager, so the wait is on the
        // owner.
        if (!natural(receiver)) return "waiting_owner";
        if (!available(player.level(), receiver)) return "waiting_loaded";
        if (leader(player.level(), receiver) == null) return "waiting_leader";
        if (!council(player.level(), receiver)) return "council";
        DiplomacyConfig configuration = DiplomacyConfig.get(player.level().getServer()).orElse(null);
        if (configuration == null || !configuration.enabled()) return "disabled";
        ColonyTown proposer = ColonyState.get(player.level().getServer()).town(treaty.first());
        // The remaining checks follow the order npcAgrees() and tick() use, so the first missing
        // condition is the one named to the player.
        if (!npcRivalConsent(player.level().getServer(), receiver, proposer, configuration)) return "rival";
        String policy = DiplomacyState.get(player.level().getServer()).policy(receiver.charter.town());
        if (policy.equals("conserve") || policy.equals("isolated")
                || receiver.charter.priority().equals("conserve")) return "npc_policy";
        return npcAgrees(player.level(), receiver, proposer, treaty.kind()) ? "waiting_answer" : "npc_resources";
    }

    public static boolean confirm(ServerPlayer player, Quote quote) {
        // Re-runs every check at the moment of confirmation, so a quote confirmed after any change
        // is refused with its status message.
        String status = status(player, quote);
        if (!status.equals("ready")) {
            player.sendOverlayMessage(text("status." + status));
            return false;
        }
        MinecraftServer server = player.level().getServer();
        DiplomacyState diplomacy = DiplomacyState.get(server);
        // status() has already required an enabled config, so the DEFAULT fallback only guards a
        // config that vanished since then.
        DiplomacyConfig configuration = DiplomacyConfig.get(server).orElse(DiplomacyConfig.DEFAULT);
        boolean accepted = switch (quote.operation()) {
            case PROPOSE -> {
                ColonyTown first = ColonyState.get(server).town(quote.town());
                ColonyTown second = ColonyState.get(server).town(quote.other());
                // New treaties start at stage 0, proposed now, with an answer deadline
                // proposalTicks later and zeroed accept and end fields. propose() enforces
                // capacity and cooldown again.
                yield diplomacy.propose(new Treaty(UUID.randomUUID(), quote.town(), quote.other(),
                        first.charter.dimension(), first.charter.actor(), second.charter.actor(),
                        quote.kind(), clock(server), clock(server) + configuration.proposalTicks(),
                        0L, 0L, 0, 0), clock(server), configuration.maximumPerTown(),
                        configuration.negotiationWaitTicks());
            }
            // replace() receives the quoted object, so it can fail if the stored treaty changed
            // after status(). The boolean it returns picks the "saved" or "changed" message.
            case ACCEPT -> diplomacy.replace(quote.before(), quote.before().accept(clock(server),
                    configuration.durationTicks()));
            // Close code 2 marks a decline and 3 marks a break. tick() uses 4 for expiry or an
            // ownership change.
            case DECLINE -> diplomacy.replace(quote.before(), quote.before().close(2));
            case BREAK -> diplomacy.replace(quote.before(), quote.before().close(3));
            case POLICY -> diplomacy.policy(quote.town(), quote.policy());
        };
        player.sendOverlayMessage(text(accepted ? "saved" : "changed"));
        return accepted;
    }

    // Plans for one loaded town per interval, cycling through the towns in turn.
    public static void tick(MinecraftServer server) {
        long now = clock(server);
        // The interval gate and journal readiness are checked before the config is read, so idle
        // ticks stay cheap.
        if (NEXT.getOrDefault(server, 0L) > now || !EconomyJournal.ready()) return;
        DiplomacyConfig configuration = DiplomacyConfig.get(server).orElse(null);
        if (configuration == null || !configuration.enabled()) return;
        // The next run is booked before any work, so an exception below still waits a full
        // interval before retrying.
        NEXT.put(server, now + configuration.npcIntervalTicks());
        try {
            ColonyState colonies = ColonyState.get(server);
            Map<String, ServerLevel> levels = new HashMap<>();
            for (ServerLevel level : server.getAllLevels()) levels.put(level.dimension().identifier().toString(), level);
            // Only enabled towns whose dimension exists and whose bell chunk is loaded are
            // candidates. Unloaded towns get no turn.
            List<ColonyTown> towns = colonies.towns.values().stream()
                    .filter(town -> town.charter.enabled() && levels.containsKey(town.charter.dimension())
                            && levels.get(town.charter.dimension()).hasChunkAt(town.charter.center()))
                    .toList();
            if (towns.isEmpty()) return;
            // floorMod wraps the cursor into range. For example, a cursor of 7 over 5 towns picks
            // index 2 and stores 3.
            int index = Math.floorMod(CURSOR.getOrDefault(server, 0), towns.size());
            CURSOR.put(server, index + 1);
            ColonyTown first = towns.get(index);
            ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION,
                    Identifier.parse(first.charter.dimension())));
            if (level == null || !available(level, first)) return;
            DiplomacyState diplomacy = DiplomacyState.get(server);
            for (Treaty treaty : diplomacy.forTown(first.charter.town())) {
                // Stages above 1 are already closed. Pending treaties close after their until
                // deadline, active ones after ends, and either closes once an owner no longer
                // matches.
                if (treaty.stage() > 1) continue;
                if (!owners(server, treaty) || treaty.stage() == 0 && now > treaty.until()
                        || treaty.stage() == 1 && now > treaty.ends()) diplomacy.replace(treaty, treaty.close(4));
            }
            // Only natural towns with a leader answer offers or start talks by themselves.
            if (!configuration.naturalNegotiation() || !natural(first) || leader(level, first) == null) return;
            for (Treaty offer : diplomacy.open(first.charter.town(), now)) {
                // Answers only the first pending offer addressed to this town, then returns
                // whether or not it accepted, so each turn handles at most one decision.
                if (offer.stage() != 0 || !offer.second().equals(first.charter.town())) continue;
                ColonyTown other = colonies.town(offer.first());
                if (other != null && owners(server, offer)
                        && npcRivalConsent(server, first, other, configuration)
                        && npcAgrees(level, first, other, offer.kind())
                        && (offer.kind() != TreatyKind.DEPENDENCE
                        || !diplomacy.wouldCycle(offer.first(), offer.second(), now))) {
                    diplomacy.replace(offer, offer.accept(now, configuration.durationTicks()));
                }
                return;
            }
            // The same negotiation cooldown that status() applies to players stops this town from
            // starting new talks.
            if (diplomacy.negotiated(first.charter.town()) && (now < diplomacy.last(first.charter.town())
                    || now - diplomacy.last(first.charter.town()) < configuration.negotiationWaitTicks())) return;
            Villager speaker = leader(level, first);
            int checked = 0;
            for (ColonyTown second : towns) {
                // Partners must be other natural towns in the same dimension, within 64 blocks
                // (distance squared 4096), available and under capacity.
                if (second == first || !natural(second) || !second.charter.dimension().equals(first.charter.dimension())
                        || first.charter.center().distSqr(second.charter.center()) > 4096.0D
                        || !available(level, second) || !diplomacy.capacity(first.charter.town(),
                        second.charter.town(), now, configuration.maximumPerTown())) continue;
                // Only the first eight candidates that pass the filter go on to the council and
                // leader checks.
                if (checked++ >= 8) break;
                if (!council(level, second)) continue;
                Villager counterpart = leader(level, second);
                // The two leaders must be within 32 blocks of each other and in line of sight.
                if (counterpart == null || speaker.distanceToSqr(counterpart) > 1024.0D
                        || !speaker.hasLineOfSight(counterpart)) continue;
                FactionAffiliation.Selection firstFaction = FactionAffiliation.inspect(first);
                FactionAffiliation.Selection secondFaction = FactionAffiliation.inspect(second);
                if (firstFaction.invalid() || secondFaction.invalid()) continue;
                if (firstFaction.faction() != null && firstFaction.faction().competing(secondFaction.faction())) continue;
                // Trade is chosen when neither town is under attack, defense otherwise. Dependence
                // is never started here.
                TreatyKind kind = first.number("under_attack") <= 0L && second.number("under_attack") <= 0L
                        ? TreatyKind.TRADE : TreatyKind.DEFENSE;
                // Both towns must agree on their own terms before a proposal is made.
                if (!npcAgrees(level, first, second, kind) || !npcAgrees(level, second, first, kind)) continue;
                Treaty treaty = new Treaty(UUID.randomUUID(), first.charter.town(), second.charter.town(),
                        first.charter.dimension(), first.charter.actor(), second.charter.actor(), kind,
                        now, now + configuration.proposalTicks(), 0L, 0L, 0, 0);
                // An agreed pact is proposed and at once accepted. The stored copy is re-read by
                // id so that replace() receives the object DiplomacyState now holds.
                if (diplomacy.propose(treaty, now, configuration.maximumPerTown(), configuration.negotiationWaitTicks())) {
                    Treaty current = diplomacy.treaty(treaty.id());
                    diplomacy.replace(current, current.accept(now, configuration.durationTicks()));
                }
                // Stops after the first partner that reaches a proposal, even if propose() refused
                // it.
                break;
            }
        } catch (RuntimeException repairable) {
            // A failure is logged at most once every 1200 server ticks, by class name only.
            // Planning resumes on the next interval.
            if (WARNED.containsKey(server) && server.getTickCount() - WARNED.get(server) < 1200) return;
            WARNED.put(server, server.getTickCount());
            LoggerFactory.getLogger("ForestDiplomacy").warn(
                    "Diplomatic planning waiting for retained state recovery ({})",
                    repairable.getClass().getSimpleName());
        }
    }

    public static Component document(ServerPlayer player) {
        DiplomacyConfig configuration = DiplomacyConfig.get(player.level().getServer()).orElse(null);
        MutableComponent page = Component.empty().append(text("help.start")).append("\n\n")
                .append(text("help.treaties")).append("\n\n").append(text("help.consent"))
                .append("\n\n").append(text("help.npcs"));
        // Times are shown in minutes at 1200 ticks each, with integer division, so 6000 ticks show
        // as 5. A missing config shows the disabled status instead.
        return configuration == null ? page.append("\n\n").append(text("status.disabled"))
                : page.append("\n\n").append(text("help.current",
                configuration.proposalTicks() / 1200, configuration.durationTicks() / 1200,
                configuration.maximumPerTown(), configuration.negotiationWaitTicks() / 1200,
                configuration.rivalReputation()));
    }

    public static void clear(MinecraftServer server) {
        // The weak maps drop entries only when their keys are collected. This removes this
        // server's villagers, cursor, timer and warning at once, and clears its cached config.
        AID.keySet().removeIf(villager -> villager.level().getServer() == server);
        CURSOR.remove(server);
        NEXT.remove(server);
        WARNED.remove(server);
        DiplomacyConfig.clear(server);
    }
}
