/*
 * Maps structure ids to the mob species a challenge may spawn in them, and picks a species for
 * each spawn. A fixed table, plus one entry per combat site from LivingEncounterCatalog, is built
 * once when the class loads and never changes afterwards. Lookups check the dimension, then may
 * add one extra species taken from the biome group. Callers that need a profile no matter what use
 * runtimeProfile, which builds a per-dimension fallback when no match is found. Profile.speciesFor
 * then turns a wave, a spawn index and an activation value into one species name.
 */
package dev.braritec.rpg.challenge;

import dev.braritec.rpg.industry.living.LivingEncounterCatalog;
import dev.braritec.rpg.spawn.SpawnDirector;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class ChallengeStructureCatalog {
    /**
     * Built during class initialisation, so every static method sees the full table. The map
     * cannot be modified, and its iteration order is unspecified because Map.copyOf does not keep
     * the LinkedHashMap order.
     */
    private static final Map<String, Profile> PROFILES = createProfiles();

    private ChallengeStructureCatalog() {
    }

    /**
     * Returns empty for any null argument, for a structure that is not in the table, or when the
     * dimension group of dimensionId differs from the profile's dimension. A biome never causes a
     * miss; it can only add a species.
     */
    public static Optional<Profile> profile(String dimensionId, String structureId, String biomeId) {
        if (dimensionId == null || structureId == null || biomeId == null) {
            return Optional.empty();
        }
        Profile base = PROFILES.get(structureId);
        if (base == null || base.dimension() != SpawnDirector.DimensionGroup.fromId(dimensionId)) {
            return Optional.empty();
        }
        // The biome is resolved within the profile's dimension, not from dimensionId directly,
        // although the check above has already made the two groups equal.
        String biomeSpecies = biomeSpecies(SpawnDirector.BiomeGroup.fromId(base.dimension(), biomeId));
        // The shared base instance is returned when the biome adds nothing or its species is
        // already listed. For example, desert_pyramid in a DESERT group already lists husk and
        // stays unchanged.
        if (biomeSpecies == null || base.species().contains(biomeSpecies)) {
            return Optional.of(base);
        }
        // Builds a new profile with the biome species appended at the end, so existing indices in
        // speciesFor keep their species. For example, trial_chambers in a SNOW group becomes
        // zombie, skeleton, bogged, spider, stray.
        return Optional.of(new Profile(base.structureId(), base.dimension(),
                append(base.species(), biomeSpecies), base.registryBacked()));
    }

    /**
     * Uses plains as the biome, so the result depends only on structure and dimension plus
     * whatever species the plains group adds; ChallengeWorldgenPolicy uses it as an approval
     * check.
     */
    public static Optional<Profile> profile(String dimensionId, String structureId) {
        return profile(dimensionId, structureId, "minecraft:plains");
    }

    /**
     * Checks only the table key and ignores the dimension, so an END structure id is known even
     * when the query comes from the overworld.
     */
    public static boolean known(String structureId) {
        return structureId != null && PROFILES.containsKey(structureId);
    }

    public static int size() {
        return PROFILES.size();
    }

    /**
     * Returns a fresh unmodifiable snapshot each call; its order follows the map and is not the
     * declaration order.
     */
    public static List<Profile> profiles() {
        return List.copyOf(PROFILES.values());
    }

    /**
     * Never empty: a null argument, an unknown structure or a wrong dimension all fall through to
     * fallback, keyed by the same dimension and biome.
     */
    public static Profile runtimeProfile(String dimensionId, String structureId, String biomeId) {
        return profile(dimensionId, structureId, biomeId)
                .orElseGet(() -> fallback(dimensionId, biomeId));
    }

    /**
     * The fallback id "manual:fallback" is not a table key, and registryBacked is false. NETHER
     * and END get their own lists; every other group gets zombie, skeleton and spider, plus the
     * biome species when it is not already present.
     */
    private static Profile fallback(String dimensionId, String biomeId) {
        SpawnDirector.DimensionGroup dimension = SpawnDirector.DimensionGroup.fromId(dimensionId);
        List<String> species = switch (dimension) {
            case NETHER -> List.of("minecraft:wither_skeleton", "minecraft:blaze", "minecraft:magma_cube");
            case END -> List.of("minecraft:enderman", "minecraft:shulker");
            default -> List.of("minecraft:zombie", "minecraft:skeleton", "minecraft:spider");
        };
        String biomeSpecies = biomeSpecies(SpawnDirector.BiomeGroup.fromId(dimension, biomeId));
        if (biomeSpecies != null && !species.contains(biomeSpecies)) {
            species = append(species, biomeSpecies);
        }
        return new Profile("manual:fallback", dimension, species, false);
    }

    /**
     * Gives at most one species per biome group; null means the biome adds nothing.
     */
    private static String biomeSpecies(SpawnDirector.BiomeGroup biome) {
        return switch (biome) {
            case DESERT -> "minecraft:husk";
            case SNOW -> "minecraft:stray";
            case SWAMP -> "minecraft:bogged";
            case CAVE -> "minecraft:spider";
            default -> null;
        };
    }

    /**
     * Copies before adding because the input list is unmodifiable, then returns another
     * unmodifiable list.
     */
    private static List<String> append(List<String> values, String value) {
        ArrayList<String> result = new ArrayList<>(values);
        result.add(value);
        return List.copyOf(result);
    }

    /**
     * add entries are marked registryBacked true and addGenerated entries false. A later put with
     * the same key replaces the earlier profile.
     */
    private static Map<String, Profile> createProfiles() {
        Map<String, Profile> result = new LinkedHashMap<>();
        add(result, "minecraft:trial_chambers", SpawnDirector.DimensionGroup.OVERWORLD,
                "minecraft:zombie", "minecraft:skeleton", "minecraft:bogged", "minecraft:spider");
        add(result, "minecraft:desert_pyramid", SpawnDirector.DimensionGroup.OVERWORLD,
                "minecraft:husk", "minecraft:skeleton", "minecraft:spider");
        add(result, "minecraft:jungle_pyramid", SpawnDirector.DimensionGroup.OVERWORLD,
                "minecraft:zombie", "minecraft:spider", "minecraft:witch");
        add(result, "minecraft:swamp_hut", SpawnDirector.DimensionGroup.OVERWORLD,
                "minecraft:bogged", "minecraft:slime", "minecraft:witch", "minecraft:spider");
        add(result, "minecraft:mansion", SpawnDirector.DimensionGroup.OVERWORLD,
                "minecraft:pillager", "minecraft:vindicator", "minecraft:witch");
        add(result, "minecraft:ancient_city", SpawnDirector.DimensionGroup.OVERWORLD,
                "minecraft:skeleton", "minecraft:spider", "minecraft:zombie");
        add(result, "minecraft:mineshaft", SpawnDirector.DimensionGroup.OVERWORLD,
                "minecraft:cave_spider", "minecraft:zombie", "minecraft:skeleton");
        add(result, "minecraft:stronghold", SpawnDirector.DimensionGroup.OVERWORLD,
                "minecraft:silverfish", "minecraft:zombie", "minecraft:skeleton");
        add(result, "minecraft:pillager_outpost", SpawnDirector.DimensionGroup.OVERWORLD,
                "minecraft:pillager", "minecraft:vindicator", "minecraft:ravager");
        add(result, "minecraft:monument", SpawnDirector.DimensionGroup.OVERWORLD,
                "minecraft:guardian", "minecraft:drowned");
        add(result, "minecraft:ruined_portal", SpawnDirector.DimensionGroup.OVERWORLD,
                "minecraft:zombie", "minecraft:skeleton", "minecraft:magma_cube");
        add(result, "minecraft:fortress", SpawnDirector.DimensionGroup.NETHER,
                "minecraft:wither_skeleton", "minecraft:blaze", "minecraft:magma_cube");
        add(result, "minecraft:bastion_remnant", SpawnDirector.DimensionGroup.NETHER,
                "minecraft:piglin", "minecraft:piglin_brute", "minecraft:hoglin");
        add(result, "minecraft:nether_fossil", SpawnDirector.DimensionGroup.NETHER,
                "minecraft:wither_skeleton", "minecraft:skeleton", "minecraft:magma_cube");
        add(result, "minecraft:end_city", SpawnDirector.DimensionGroup.END,
                "minecraft:enderman", "minecraft:shulker");
        addGenerated(result, "braritec_rpg:end_chorus_sanctum", SpawnDirector.DimensionGroup.END,
                "minecraft:enderman", "minecraft:endermite", "minecraft:shulker");
        addGenerated(result, "braritec_rpg:end_resonance_vault", SpawnDirector.DimensionGroup.END,
                "minecraft:shulker", "minecraft:enderman", "minecraft:endermite");
        addGenerated(result, "braritec_rpg:end_obsidian_watch", SpawnDirector.DimensionGroup.END,
                "minecraft:enderman", "minecraft:shulker", "minecraft:endermite");
        addGenerated(result, "braritec_rpg:end_convergence", SpawnDirector.DimensionGroup.END,
                "minecraft:shulker", "minecraft:enderman", "minecraft:endermite");
        // Only sites with combat() set get a profile. The key is "braritec_rpg:living_" plus the
        // site id. The dimension comes from prefixing "minecraft:" to the site's dimension, and
        // the species are two fixed names per dimension group.
        for (LivingEncounterCatalog.Entry site : LivingEncounterCatalog.ALL) {
            if (site.combat()) {
                SpawnDirector.DimensionGroup dimension = SpawnDirector.DimensionGroup.fromId("minecraft:" + site.dimension());
                result.put("braritec_rpg:living_" + site.id(), new Profile("braritec_rpg:living_" + site.id(),
                        dimension, dimension == SpawnDirector.DimensionGroup.NETHER
                                ? List.of("minecraft:wither_skeleton", "minecraft:blaze")
                                : dimension == SpawnDirector.DimensionGroup.END
                                ? List.of("minecraft:enderman", "minecraft:endermite")
                                : List.of("minecraft:zombie", "minecraft:skeleton"), true));
            }
        }
        return Map.copyOf(result);
    }

    private static void add(Map<String, Profile> target, String structureId,
                            SpawnDirector.DimensionGroup dimension, String... species) {
        target.put(structureId, new Profile(structureId, dimension, List.of(species), true));
    }

    private static void addGenerated(Map<String, Profile> target, String structureId,
                                     SpawnDirector.DimensionGroup dimension, String... species) {
        target.put(structureId, new Profile(structureId, dimension, List.of(species), false));
    }

    public record Profile(String structureId, SpawnDirector.DimensionGroup dimension,
                          List<String> species, boolean registryBacked) {
        /**
         * Rejects a missing or blank id, a null dimension, and a null, empty or blank-containing
         * species list, so speciesFor never divides by zero. The list is then copied so the record
         * cannot be changed from outside.
         */
        public Profile {
            if (structureId == null || structureId.isBlank() || dimension == null
                    || species == null || species.isEmpty() || species.stream().anyMatch(String::isBlank)) {
                throw new IllegalArgumentException("Invalid challenge structure profile");
            }
            species = List.copyOf(species);
        }

        /**
         * Wave starts at 1; spawnIndex and activation must not be negative.
         */
        public String speciesFor(int wave, int spawnIndex, long activation) {
            if (wave < 1 || spawnIndex < 0 || activation < 0L) {
                throw new IllegalArgumentException("Invalid challenge wave selection");
            }
            // Reducing activation modulo Integer.MAX_VALUE makes it fit an int. floorMod keeps the
            // index non-negative even if the sum overflows. For example, with 3 species,
            // activation 10, wave 1 and index 0: 10+3+0=13, and 13 mod 3 = 1, the second species.
            // Each next index moves one slot. With three species each new wave starts at the same
            // slot, because wave*3 adds a multiple of 3.
            int selected = Math.floorMod((int) (activation % Integer.MAX_VALUE) + wave * 3 + spawnIndex, species.size());
            return species.get(selected);
        }
    }
}
