/*
 * Holds a fixed table of named special encounters and bosses, each tied to a species, a dimension
 * suffix and a context tag. Callers filter the table by kind or by dimension and then choose one
 * entry for a requested context. The choice prefers the matching context tag that is most
 * specific. If none matches, it falls back to an index derived from the seed. Entry order matters,
 * because both tie-breaking and the seeded fallback depend on list position.
 */
package dev.braritec.rpg.spawn;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

public final class SpecialEncounterCatalog {
    /**
     * Dimensions are matched as suffixes of dimension ids, so "end" matches "minecraft:the_end"
     * and "nether" matches "minecraft:the_nether". Several entries share a context, such as the
     * two "end_city" encounters. A context match then always returns the one listed first.
     */
    private static final List<Entry> ENTRIES = List.of(
            e("night_mounted_patrol", "minecraft:skeleton", Kind.ENCOUNTER, "overworld", "night"),
            e("illager_caravan", "minecraft:pillager", Kind.ENCOUNTER, "overworld", "outpost"),
            e("desert_ambush", "minecraft:husk", Kind.ENCOUNTER, "overworld", "desert"),
            e("frozen_hunt", "minecraft:stray", Kind.ENCOUNTER, "overworld", "snow"),
            e("mineshaft_brood", "minecraft:cave_spider", Kind.ENCOUNTER, "overworld", "mineshaft"),
            e("swamp_coven", "minecraft:witch", Kind.ENCOUNTER, "overworld", "swamp"),
            e("beacon_minor_siege", "minecraft:vindicator", Kind.ENCOUNTER, "overworld", "claim"),
            e("trial_reinforcements", "minecraft:breeze", Kind.ENCOUNTER, "overworld", "trial_chambers"),
            e("bastion_patrol", "minecraft:piglin_brute", Kind.ENCOUNTER, "nether", "bastion"),
            e("fortress_phalanx", "minecraft:wither_skeleton", Kind.ENCOUNTER, "nether", "fortress"),
            e("magma_eruption", "minecraft:magma_cube", Kind.ENCOUNTER, "nether", "basalt"),
            e("strider_raiders", "minecraft:piglin", Kind.ENCOUNTER, "nether", "lava"),
            e("shulker_escort", "minecraft:shulker", Kind.ENCOUNTER, "end", "end_city"),
            e("chorus_ambush", "minecraft:enderman", Kind.ENCOUNTER, "end", "chorus"),
            e("enderman_hunt", "minecraft:enderman", Kind.ENCOUNTER, "end", "end"),
            e("end_city_defense", "minecraft:shulker", Kind.ENCOUNTER, "end", "end_city"),
            e("chorus_stalkers", "minecraft:enderman", Kind.ENCOUNTER, "end",
                    "end_chorus_sanctum"),
            e("resonant_shell", "minecraft:shulker", Kind.ENCOUNTER, "end",
                    "end_resonance_vault"),
            e("obsidian_swarm", "minecraft:endermite", Kind.ENCOUNTER, "end",
                    "end_obsidian_watch"),
            e("withered_pharaoh", "minecraft:husk", Kind.BOSS, "overworld", "desert_pyramid"),
            e("web_matriarch", "minecraft:cave_spider", Kind.BOSS, "overworld", "mineshaft"),
            e("swamp_queen", "minecraft:witch", Kind.BOSS, "overworld", "swamp_hut"),
            e("raid_lord", "minecraft:evoker", Kind.BOSS, "overworld", "raid"),
            e("ice_king", "minecraft:stray", Kind.BOSS, "overworld", "snow"),
            e("bastion_general", "minecraft:piglin_brute", Kind.BOSS, "nether", "bastion"),
            e("ash_herald", "minecraft:wither_skeleton", Kind.BOSS, "nether", "fortress"),
            e("magma_heart", "minecraft:magma_cube", Kind.BOSS, "nether", "basalt"),
            e("void_castellan", "minecraft:shulker", Kind.BOSS, "end", "end_city"),
            e("end_hunter", "minecraft:enderman", Kind.BOSS, "end", "end"),
            e("convergence_archon", "minecraft:shulker", Kind.BOSS, "end", "end_convergence")
    );
    /**
     * Membership is an exact, case-sensitive string match on the full namespaced id.
     */
    private static final Set<String> LEGENDARY_SPECIES = Set.of(
            "minecraft:ravager", "minecraft:vindicator", "minecraft:evoker", "minecraft:witch",
            "minecraft:breeze", "minecraft:piglin_brute", "minecraft:wither_skeleton",
            "minecraft:magma_cube", "minecraft:shulker", "minecraft:enderman"
    );
    private SpecialEncounterCatalog() {}
    public static List<Entry> entries() { return ENTRIES; }
    /**
     * encounters() and bosses() build a new filtered list on each call, keeping catalog order.
     */
    public static List<Entry> encounters() { return ENTRIES.stream().filter(e -> e.kind() == Kind.ENCOUNTER).toList(); }
    public static List<Entry> bosses() { return ENTRIES.stream().filter(e -> e.kind() == Kind.BOSS).toList(); }
    // Entradas cuya dimension coincide con el final del id de dimension.
    public static List<Entry> forDimension(String dimensionId) {
        if (dimensionId == null) return List.of();
        // Only the requested id is lower-cased; entry dimensions are already lower case, so the
        // comparison is case-insensitive.
        String normalized = dimensionId.toLowerCase(Locale.ROOT);
        return ENTRIES.stream()
                .filter(entry -> normalized.endsWith(entry.dimension()))
                .toList();
    }
    public static boolean legendaryEligible(String speciesId) {
        return speciesId != null && LEGENDARY_SPECIES.contains(speciesId);
    }
    /**
     * Matching works in both directions. Either the requested context contains the entry's tag or
     * the tag contains it. An exact tag match wins, otherwise the longest tag wins. On equal length,
     * the earlier entry wins.
     * Example: context "end_city" among End encounters matches tags "end_city" and "end", and
     * shulker_escort is returned. A blank context skips matching, because an empty string is
     * contained in every tag and would match all entries.
     */
    public static Entry selectForContext(List<Entry> candidates, String context, long seed) {
        if (candidates == null || candidates.isEmpty()) return null;
        String normalized = context == null ? "" : context.toLowerCase(Locale.ROOT);
        if (!normalized.isBlank()) {
            Optional<Entry> specific = candidates.stream()
                    .filter(entry -> normalized.contains(entry.context()) || entry.context().contains(normalized))
                    .max(Comparator.comparing((Entry entry) -> entry.context().equals(normalized))
                            .thenComparingInt(entry -> entry.context().length()));
            if (specific.isPresent()) return specific.get();
        }
        // Fallback: Long.hashCode folds the seed to an int, and floorMod keeps the index
        // non-negative. Example: seed 5 with 3 candidates gives index 2.
        return candidates.get(Math.floorMod(Long.hashCode(seed), candidates.size()));
    }
    private static Entry e(String id, String species, Kind kind, String dimension, String context) {
        return new Entry(id, species, kind, dimension, context);
    }
    public enum Kind { ENCOUNTER, BOSS }
    public record Entry(String id, String speciesId, Kind kind, String dimension, String context) {
        /**
         * Rejects null or blank fields up front, so later code can call string methods on every
         * field without null checks.
         */
        public Entry {
            if (id == null || id.isBlank() || speciesId == null || speciesId.isBlank()
                    || kind == null || dimension == null || dimension.isBlank()
                    || context == null || context.isBlank())
                throw new IllegalArgumentException("Invalid special encounter entry");
        }
    }
}
