/*
 * Applies MMR outcomes for fights between a player and a hostile mob and returns both updated
 * profiles. A player who has ever used creative is passed through unchanged, with a zero delta on
 * a loss. Otherwise a kill updates both kill records without any Elo change. A death costs the
 * player Elo computed against a supplied opponent rating, and the mob's profile records the same
 * amount.
 */
package dev.braritec.rpg.mmr;

public final class MmrCombatResultRules {
    private MmrCombatResultRules() {}

    public record PlayerDefeatsHostile(MmrProfile player,
            MobMmrProfile hostile) {}

    public record HostileDefeatsPlayer(MmrProfile player,
            MobMmrProfile hostile, int delta) {}

    public static PlayerDefeatsHostile playerDefeatsHostile(
            MmrProfile player, MobMmrProfile hostile) {
        return playerDefeatsHostile(player, hostile, true);
    }

    /**
     * creditPlayer is handed to withHostileKill. The hostile side records a defeat whichever value
     * is passed.
     */
    public static PlayerDefeatsHostile playerDefeatsHostile(
            MmrProfile player, MobMmrProfile hostile, boolean creditPlayer) {
        if (player == null || hostile == null) {
            throw new IllegalArgumentException(
                    "Player and hostile profiles are required");
        }
        if (!MmrCreativeIntegrityPolicy.allowsRatedInteraction(player)) {
            return new PlayerDefeatsHostile(player, hostile);
        }
        return new PlayerDefeatsHostile(
                player.withHostileKill(creditPlayer),
                hostile.withPlayerDefeat());
    }

    public static HostileDefeatsPlayer hostileDefeatsPlayer(
            MmrProfile player, MobMmrProfile hostile, int ratedOpponentMmr) {
        return hostileDefeatsPlayer(player, hostile, ratedOpponentMmr,
                32, 400.0D);
    }

    public static HostileDefeatsPlayer hostileDefeatsPlayer(
            MmrProfile player, MobMmrProfile hostile, int ratedOpponentMmr,
            int kFactor, double divisor) {
        if (player == null || hostile == null) {
            throw new IllegalArgumentException(
                    "Player and hostile profiles are required");
        }
        if (!MmrCreativeIntegrityPolicy.allowsRatedInteraction(player)) {
            return new HostileDefeatsPlayer(player, hostile, 0);
        }
        // mobLoss is at least 1. For example, a 1500 player against a 1500 opponent has expected
        // score 0.5, loses 16, and drops to 1484.
        int loss = EloCalculator.mobLoss(player.rating(),
                ratedOpponentMmr, kFactor, divisor);
        MmrProfile updatedPlayer = player.withRatedResult(
                EloCalculator.addClamped(player.rating(), -loss), true);
        MobMmrProfile updatedHostile = hostile.withPlayerVictory(loss);
        // delta holds the positive amount lost, which is the same figure credited to the hostile.
        return new HostileDefeatsPlayer(updatedPlayer, updatedHostile, loss);
    }
}
