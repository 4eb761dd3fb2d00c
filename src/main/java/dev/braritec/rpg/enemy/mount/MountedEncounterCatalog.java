/*
 * Holds a fixed, immutable table of mounted encounter pairings. Each pairing names rider and mount
 * species ids, a dimension, a context tag and whether the mount is neutral. pairings() returns
 * them in declaration order, and BY_ID indexes the same records by id for byId. Each Pairing is
 * validated as the table is built during class initialization, so a blank field or a repeated id
 * makes the class fail to load.
 */
package dev.braritec.rpg.enemy.mount;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public final class MountedEncounterCatalog {
    /**
     * The entries are plain strings, and nothing here checks that the species ids resolve to
     * anything. The last argument of p is neutralMount.
     */
    private static final List<Pairing> PAIRINGS = List.of(
        p("zombie_archer_spider", "minecraft:zombie", "minecraft:spider", "overworld", "general", false),
        p("skeleton_spider", "minecraft:skeleton", "minecraft:spider", "overworld", "cave", false),
        p("zombie_horse", "minecraft:zombie", "minecraft:horse", "overworld", "plains", true),
        p("skeleton_horse", "minecraft:skeleton", "minecraft:skeleton_horse", "overworld", "night", false),
        p("husk_camel", "minecraft:husk", "minecraft:camel", "overworld", "desert", true),
        p("stray_polar_bear", "minecraft:stray", "minecraft:polar_bear", "overworld", "snow", true),
        p("pillager_llama", "minecraft:pillager", "minecraft:llama", "overworld", "outpost", true),
        p("piglin_strider", "minecraft:piglin", "minecraft:strider", "nether", "lava", true),
        p("drowned_nautilus", "minecraft:drowned", "minecraft:nautilus", "overworld", "ocean", true),
        p("vindicator_ravager", "minecraft:vindicator", "minecraft:ravager", "overworld", "raid", false),
        p("canonical_chicken", "minecraft:zombie", "minecraft:chicken", "overworld", "canonical_test", true),
        p("canonical_zombie_horse", "minecraft:zombie", "minecraft:zombie_horse", "overworld", "canonical_test", false),
        p("canonical_camel_husk", "minecraft:husk", "minecraft:camel_husk", "overworld", "canonical_test", false),
        p("canonical_zombie_nautilus", "minecraft:drowned", "minecraft:zombie_nautilus", "overworld", "canonical_test", false),
        p("canonical_ravager", "minecraft:pillager", "minecraft:ravager", "overworld", "canonical_test", false)
    );
    /**
     * Collectors.toUnmodifiableMap throws IllegalStateException on duplicate keys, so every id in
     * PAIRINGS must be unique.
     */
    private static final Map<String, Pairing> BY_ID = PAIRINGS.stream()
        .collect(Collectors.toUnmodifiableMap(Pairing::id, Function.identity()));

    private MountedEncounterCatalog() {}
    /**
     * Returns the unmodifiable List.of instance itself, so callers cannot alter the catalog
     * through it.
     */
    public static List<Pairing> pairings() { return PAIRINGS; }
    /**
     * An id that is not in the table gives null, so callers must handle a missing pairing.
     */
    public static Pairing byId(String id) { return BY_ID.get(id); }
    private static Pairing p(String id, String rider, String mount, String dim, String context, boolean neutral) {
        return new Pairing(id, rider, mount, dim, context, neutral);
    }

    public record Pairing(String id, String riderSpeciesId, String mountSpeciesId, String dimension, String context, boolean neutralMount) {
        public Pairing {
            // Every string field must be non-null and non-blank, and whitespace-only counts as
            // blank. neutralMount is not checked, and the message does not say which field failed.
            if (id == null || id.isBlank() || riderSpeciesId == null || riderSpeciesId.isBlank()
                    || mountSpeciesId == null || mountSpeciesId.isBlank() || dimension == null || dimension.isBlank()
                    || context == null || context.isBlank()) {
                throw new IllegalArgumentException("Invalid mounted encounter pairing");
            }
        }
    }
}
