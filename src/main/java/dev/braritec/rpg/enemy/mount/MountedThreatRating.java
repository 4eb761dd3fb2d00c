/*
 * Merges a rider's and a mount's threat ratings into one rating for the pair.
 */
package dev.braritec.rpg.enemy.mount;

public final class MountedThreatRating {
    private MountedThreatRating() {}

    public static int combine(int riderMmr, int mountMmr) {
        // Ratings are combined in a power domain where 400 rating points represent a tenfold
        // change; the summed power is scaled by 1.15 and converted back to a clamped rating.
        double riderPower = Math.pow(10.0D, riderMmr / 400.0D);
        double mountPower = Math.pow(10.0D, mountMmr / 400.0D);
        double combinedPower = (riderPower + mountPower) * 1.15D;
        // Example: rider 1000 and mount 1000 give a power sum of 2 × 10^2.5, times 1.15, so the
        // rating is 1000 + 400 × log10(2.3) ≈ 1144.7, which rounds to 1145.
        double rating = 400.0D * Math.log10(Math.max(Double.MIN_NORMAL, combinedPower));
        // The clamp keeps the result inside the range MountedFormationData accepts.
        return (int) Math.max(-1000L, Math.min(4000L, Math.round(rating)));
    }
}
