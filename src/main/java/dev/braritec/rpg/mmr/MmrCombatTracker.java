/*
 * Records damage dealt between rated, non-allied players so that a death can be attributed to a
 * winner and assists. afterDamage appends to a static ledger keyed by victim and then by attacker.
 * resolve consumes that ledger and applies MmrAssistPolicy with the server's configured settings.
 * Ledgers are dropped on server stop, on clear, and when resolved, and all access goes through
 * these static methods on server callbacks.
 */
package dev.braritec.rpg.mmr;

import dev.braritec.rpg.classarena.ClassArena;
import dev.braritec.rpg.combat.CombatAttribution;
import dev.braritec.rpg.industry.turret.TurretProjectiles;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class MmrCombatTracker {
    /**
     * For each victim, one accumulated contribution per attacker UUID, holding total damage and
     * last hit time.
     */
    private static final Map<UUID, Map<UUID, MmrDamageContribution>>
            CONTRIBUTIONS = new HashMap<>();
    private static boolean initialized;

    private MmrCombatTracker() {}

    public static void initialize() {
        if (initialized) return;
        initialized = true;
        ServerLifecycleEvents.SERVER_STOPPED.register(
                server -> CONTRIBUTIONS.clear());
    }

    public static void afterDamage(LivingEntity damaged,
            DamageSource source, float damageTaken) {
        // Automatic turret damage is ignored. Non-player victims, non-finite or non-positive
        // damage, and isolated class-arena players are also ignored.
        if (TurretProjectiles.automatic(source)) return;
        if (!(damaged instanceof ServerPlayer victim)
                || !Float.isFinite(damageTaken) || damageTaken <= 0.0F) return;
        if (ClassArena.isolated(victim)) return;
        ServerPlayer attacker = CombatAttribution.player(source);
        // Self-damage, unattributed damage, unrated participants and allied pairs are never
        // recorded.
        if (attacker == null || attacker == victim
                || !MmrService.isRatedPlayer(attacker)
                || !MmrService.isRatedPlayer(victim)
                || MmrService.areAlliedPlayers(attacker, victim)) return;
        long now = System.currentTimeMillis();
        Map<UUID, MmrDamageContribution> ledger = CONTRIBUTIONS.computeIfAbsent(
                victim.getUUID(), ignored -> new HashMap<>());
        MmrDamageContribution previous = ledger.get(attacker.getUUID());
        // A repeat hit adds to the previous record and refreshes its time and scoreboard name. A
        // first hit starts a fresh record.
        MmrDamageContribution updated = previous == null
                ? new MmrDamageContribution(attacker.getUUID(),
                        attacker.getScoreboardName(), damageTaken, now)
                : previous.add(damageTaken, now,
                        attacker.getScoreboardName());
        ledger.put(attacker.getUUID(), updated);
        // Pruning runs on each write, so stale attackers drop out even if the victim never dies.
        prune(ledger, now);
    }

    public static Resolution resolve(ServerPlayer victim, UUID explicitWinnerId,
            long nowMillis) {
        // Removing the ledger means each death is resolved once; a second call finds nothing. With
        // no ledger, only an explicit winner can produce a rated candidate.
        Map<UUID, MmrDamageContribution> ledger =
                CONTRIBUTIONS.remove(victim.getUUID());
        if (ledger == null) ledger = Map.of();
        MmrAssistPolicy.Settings settings = MmrRuntimeBalance
                .assistSettings(victim.level().getServer());
        // An explicit winner overrides damage ranking. Assists are still drawn from the ledger,
        // excluding that winner.
        UUID winnerId = explicitWinnerId != null
                ? explicitWinnerId
                : MmrAssistPolicy.primaryAttacker(ledger.values(),
                        nowMillis, settings);
        if (winnerId == null) return Resolution.empty();
        return new Resolution(winnerId, MmrAssistPolicy.eligibleAssists(
                ledger.values(), winnerId, nowMillis, settings));
    }

    public static void clear(ServerPlayer player) {
        CONTRIBUTIONS.remove(player.getUUID());
    }

    private static void prune(Map<UUID, MmrDamageContribution> ledger,
            long nowMillis) {
        // Entries whose last hit is more than 600000 ms (10 minutes) old are discarded. This is
        // far longer than the default 15-second assist window, which resolve applies on top.
        long start = Math.max(0L, nowMillis - 600000L);
        ledger.values().removeIf(entry -> entry.lastHitMillis() < start);
    }

    private static ServerPlayer responsiblePlayer(Entity entity) {
        return CombatAttribution.player(entity);
    }

    public record Resolution(UUID winnerId, List<UUID> assistIds) {
        public Resolution {
            // The assist list is copied so that the resolution does not change if the caller's
            // list does.
            assistIds = List.copyOf(assistIds);
        }

        static Resolution empty() {
            return new Resolution(null, List.of());
        }

        /**
         * True only when a winner was found. The empty resolution has a null winner and no
         * assists.
         */
        public boolean ratedCandidate() {
            return winnerId != null;
        }
    }
}
