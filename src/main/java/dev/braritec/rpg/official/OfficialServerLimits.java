/*
 * Capacity and world-size limits of the strict official server, read from JVM system properties
 * when strict mode starts. activePlayers and queuedPlayers size the admission queue and
 * worldRadiusBlocks sets the border centred on 0,0, whose diameter is twice the radius. The
 * compact constructor holds every bound, so a bad value stops startup before anything uses it.
 */
package dev.braritec.rpg.official;

public record OfficialServerLimits(int activePlayers, int queuedPlayers, int worldRadiusBlocks) {
    /**
     * The queue accepts 1 to 1000 active and 0 to 1000 waiting players. The radius must cover the
     * ±5000 first-arrival area and stay inside the game's own border limit of 29,999,984.
     */
    public OfficialServerLimits {
        if (activePlayers < 1 || activePlayers > 1000) {
            throw new IllegalArgumentException("Official active player limit must be 1 to 1000");
        }
        if (queuedPlayers < 0 || queuedPlayers > 1000) {
            throw new IllegalArgumentException("Official queue limit must be 0 to 1000");
        }
        if (worldRadiusBlocks < 5_000 || worldRadiusBlocks > 29_999_984) {
            throw new IllegalArgumentException("Official world radius must be 5000 to 29999984 blocks");
        }
    }

    /**
     * braritec.official.activePlayers (default 50), braritec.official.queuedPlayers (default 100)
     * and braritec.official.worldRadiusBlocks (default 10000). A value that is not a number fails
     * startup rather than falling back.
     */
    public static OfficialServerLimits fromSystemProperties() {
        return new OfficialServerLimits(
                integer("braritec.official.activePlayers", 50),
                integer("braritec.official.queuedPlayers", 100),
                integer("braritec.official.worldRadiusBlocks", 10_000));
    }

    /** Border size passed to the world border; at most 59,999,968 blocks. */
    public int worldDiameterBlocks() {
        return worldRadiusBlocks * 2;
    }

    private static int integer(String property, int fallback) {
        String value = System.getProperty(property);
        if (value == null || value.isBlank()) return fallback;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException malformed) {
            throw new IllegalArgumentException("Official setting " + property + " is not a number", malformed);
        }
    }
}
