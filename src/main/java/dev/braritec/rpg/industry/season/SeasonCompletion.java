/*
 * Treats a status as closed only for "dead" or "won"; anything else, null included, is open.
 */
package dev.braritec.rpg.industry.season;

public final class SeasonCompletion {
    public static boolean closed(String status) {
        return "dead".equals(status) || "won".equals(status);
    }

    private SeasonCompletion() {
    }
}
