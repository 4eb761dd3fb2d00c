/*
 * Decides who counts as the primary attacker and who earns an assist, from per-attacker damage
 * records. Only records whose last hit falls inside the combat-tag window ending at nowMillis are
 * considered. The window start is clamped at zero.
 */
package dev.braritec.rpg.mmr;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public final class MmrAssistPolicy {
    private MmrAssistPolicy() {}

    public record Settings(long combatTagMillis, double minimumDamage,
            double minimumShare, int maximumAssists) {
        /**
         * The tag window must be at least 1 ms. Damage must be finite and non-negative, the share
         * must lie in [0, 1], and assists cannot be negative. A maximum of 0 therefore always
         * yields no assists.
         */
        public Settings {
            if (combatTagMillis < 1L || !Double.isFinite(minimumDamage)
                    || minimumDamage < 0.0D || !Double.isFinite(minimumShare)
                    || minimumShare < 0.0D || minimumShare > 1.0D
                    || maximumAssists < 0) {
                throw new IllegalArgumentException("Invalid assist settings");
            }
        }

        /**
         * Defaults: a 15-second window, at least 4 damage, at least a 20% share, and up to 3
         * assists.
         */
        public static Settings defaults() {
            return new Settings(15_000L, 4.0D, 0.20D, 3);
        }
    }

    public static List<UUID> eligibleAssists(
            Collection<MmrDamageContribution> contributions,
            UUID winnerId, long nowMillis) {
        return eligibleAssists(contributions, winnerId, nowMillis,
                Settings.defaults());
    }

    public static List<UUID> eligibleAssists(
            Collection<MmrDamageContribution> contributions, UUID winnerId,
            long nowMillis, Settings settings) {
        if (contributions == null || winnerId == null || nowMillis < 0L) {
            throw new IllegalArgumentException("Invalid assist query");
        }
        long start = Math.max(0L,
                nowMillis - settings.combatTagMillis());
        // The total includes the winner's damage, so assist shares are fractions of all recent
        // damage and not of the non-winner damage alone.
        double total = contributions.stream()
                .filter(entry -> entry.lastHitMillis() >= start)
                .mapToDouble(MmrDamageContribution::damage).sum();
        if (total <= 0.0D) return List.of();
        // Example: winner 20, A 6 and B 4 inside the window gives a total of 30. A qualifies (6 ≥
        // 4 and 0.20 ≥ 0.20). B passes the damage floor but its share is 0.133, so it is dropped.
        // Survivors are ordered by damage descending with UUID as a deterministic tie-break, then
        // capped.
        return contributions.stream()
                .filter(entry -> !entry.playerId().equals(winnerId))
                .filter(entry -> entry.lastHitMillis() >= start)
                .filter(entry -> entry.damage() >= settings.minimumDamage())
                .filter(entry -> entry.damage() / total
                        >= settings.minimumShare())
                .sorted(Comparator
                        .comparingDouble(MmrDamageContribution::damage)
                        .reversed()
                        .thenComparing(MmrDamageContribution::playerId))
                .limit(settings.maximumAssists())
                .map(MmrDamageContribution::playerId).toList();
    }

    public static UUID primaryAttacker(
            Collection<MmrDamageContribution> contributions, long nowMillis) {
        return primaryAttacker(contributions, nowMillis,
                Settings.defaults());
    }

    public static UUID primaryAttacker(
            Collection<MmrDamageContribution> contributions, long nowMillis,
            Settings settings) {
        if (contributions == null || nowMillis < 0L) {
            throw new IllegalArgumentException("Invalid combat query");
        }
        long start = Math.max(0L,
                nowMillis - settings.combatTagMillis());
        // The highest in-window damage wins, then the more recent last hit, then the smaller UUID.
        // This returns null when no record is recent enough.
        return contributions.stream()
                .filter(entry -> entry.lastHitMillis() >= start)
                .sorted(Comparator
                        .comparingDouble(MmrDamageContribution::damage)
                        .reversed()
                        .thenComparing(Comparator
                                .comparingLong(MmrDamageContribution::lastHitMillis)
                                .reversed())
                        .thenComparing(MmrDamageContribution::playerId))
                .map(MmrDamageContribution::playerId).findFirst().orElse(null);
    }
}
