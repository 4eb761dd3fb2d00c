/*
 * Elo arithmetic for rating changes. expectedScore is the logistic 1 / (1 + 10^((opponent -
 * rating) / divisor)). A PvP winner gains kFactor times the unexpected part of the win, scaled by
 * an anti-farm factor. A player beaten by a mob loses kFactor times their own expected score,
 * never less than 1. Defaults are K=32 and divisor 400. Invalid parameters throw
 * IllegalArgumentException, and results are clamped into int range.
 */
package dev.braritec.rpg.mmr;

public final class EloCalculator {
    private EloCalculator() {}

    public static int pvpWinnerDelta(int winnerRating, int loserRating, double antiFarmFactor) {
        return pvpWinnerDelta(winnerRating, loserRating, antiFarmFactor, 32, 400.0D);
    }

    /**
     * Example: winner 1600 over loser 1400 with factor 1.0. Expected is 1/(1+10^-0.5) ≈ 0.760, so
     * the delta is 32 × 0.240 ≈ 7.68, rounded to 8. A factor of 0 yields 0.
     */
    public static int pvpWinnerDelta(int winnerRating, int loserRating, double antiFarmFactor,
            int kFactor, double divisor) {
        validateFactor(antiFarmFactor);
        validateParameters(kFactor, divisor);
        double expectedWinner = expectedScore(winnerRating, loserRating, divisor);
        return safeRound(kFactor * (1.0D - expectedWinner) * antiFarmFactor);
    }

    public static int mobLoss(int playerRating, int mobRating) {
        return mobLoss(playerRating, mobRating, 32, 400.0D);
    }

    /**
     * Example: a 1400 player beaten by a 1600 mob has expected score ≈ 0.240, so the loss is ≈
     * 7.68, which rounds to 8. The floor of 1 keeps even heavy underdogs losing something.
     */
    public static int mobLoss(int playerRating, int mobRating, int kFactor, double divisor) {
        validateParameters(kFactor, divisor);
        double expectedPlayer = expectedScore(playerRating, mobRating, divisor);
        return Math.max(1, safeRound(kFactor * expectedPlayer));
    }

    public static double expectedScore(int rating, int opponentRating) {
        return expectedScore(rating, opponentRating, 400.0D);
    }

    public static double expectedScore(int rating, int opponentRating, double divisor) {
        // Passing 1 as K makes this call check only the divisor.
        validateParameters(1, divisor);
        double exponent = ((double) opponentRating - rating) / divisor;
        return 1.0D / (1.0D + Math.pow(10.0D, exponent));
    }

    public static int addClamped(int rating, int delta) {
        // Widening to long prevents overflow before the sum is clamped to the int range.
        long result = (long) rating + delta;
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, result));
    }

    /**
     * NaN or infinite products are rejected rather than rounded, because Math.round would
     * otherwise map NaN to 0.
     */
    private static int safeRound(double value) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException("Elo value must be finite");
        }
        long rounded = Math.round(value);
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, rounded));
    }

    private static void validateFactor(double factor) {
        if (!Double.isFinite(factor) || factor < 0.0D || factor > 1.0D) {
            throw new IllegalArgumentException("Anti-farm factor must be between zero and one");
        }
    }

    private static void validateParameters(int kFactor, double divisor) {
        if (kFactor < 1 || !Double.isFinite(divisor) || divisor <= 0.0D) {
            throw new IllegalArgumentException("Invalid Elo parameters");
        }
    }
}
