/*
 * Lists the season modes. Each has an id, a display label, a lobby portal x position, and three
 * dimension keys that the constructor builds once. world maps a realm name to its key, while of
 * maps any of a mode's three keys back to the mode. find looks a mode up by id. Both lookups
 * return null when nothing matches, and of also returns null for a null key.
 */
package dev.braritec.rpg.industry.season;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public enum SeasonMode {
    HARDCORE("hardcore", "Hardcore", -10),
    UHC("uhc", "UHC", 10);

    public final String id, label;
    public final int portalX;
    private final ResourceKey<Level> overworld, nether, end;
    /**
     * Cached so lookups do not clone the values array on every call.
     */
    private static final SeasonMode[] CACHED_MODES = values();

    SeasonMode(String id, String label, int x) {
        this.id = id;
        this.label = label;
        portalX = x;
        overworld = key(id, "overworld");
        nether = key(id, "nether");
        end = key(id, "end");
    }

    private static ResourceKey<Level> key(String id, String realm) {
        // Produces keys such as braritec_rpg:season_uhc_nether.
        return ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath("braritec_rpg", "season_" + id + "_" + realm));
    }

    public ResourceKey<Level> world(String realm) {
        return switch (realm) {
            case "overworld" -> overworld;
            case "nether" -> nether;
            case "end" -> end;
            // Only the three realm names used across this package are accepted.
            default -> throw new IllegalArgumentException("Unknown seasonal realm: " + realm);
        };
    }

    public static SeasonMode of(ResourceKey<Level> key) {
        if (key == null) return null;
        for (SeasonMode mode : CACHED_MODES) if (mode.overworld.equals(key) || mode.nether.equals(key) || mode.end.equals(key)) return mode;
        return null;
    }

    public static SeasonMode find(String id) {
        for (SeasonMode mode : CACHED_MODES) if (mode.id.equals(id)) return mode;
        return null;
    }
}
