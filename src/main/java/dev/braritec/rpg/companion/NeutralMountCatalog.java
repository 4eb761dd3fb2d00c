/*
 * Fixed table of rideable neutral species. Each entry holds a profile id, the entity id, the
 * terrain it moves through, its role, its seat count, and cargo and breeding flags. Lookups go by
 * entity id and fall back to an alias table, so a species without its own profile can share
 * another species' profile. A species is eligible only when a lookup finds a profile.
 */
package dev.braritec.rpg.companion;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public final class NeutralMountCatalog {
    private static final List<Profile> PROFILES = List.of(
            p("horse", "minecraft:horse", Locomotion.LAND, Role.SPEED, 1, true, true),
            p("pack_equine", "minecraft:donkey", Locomotion.LAND, Role.CARGO, 1, true, true),
            p("camel", "minecraft:camel", Locomotion.LAND, Role.CARAVAN, 2, true, true),
            p("llama", "minecraft:llama", Locomotion.LAND, Role.CARGO, 1, true, true),
            p("goat", "minecraft:goat", Locomotion.MOUNTAIN, Role.JUMP, 1, false, true),
            p("polar_bear", "minecraft:polar_bear", Locomotion.SNOW, Role.DEFENSE, 1, false, true),
            p("strider", "minecraft:strider", Locomotion.LAVA, Role.SPECIALIST, 1, false, false),
            p("nautilus", "minecraft:nautilus", Locomotion.WATER, Role.SPECIALIST, 1, false, false));

    /**
     * toUnmodifiableMap throws on a duplicate species id, so a second profile for the same entity
     * fails when the class loads.
     */
    private static final Map<String, Profile> BY_SPECIES = PROFILES.stream()
            .collect(Collectors.toUnmodifiableMap(Profile::speciesId, Function.identity()));
    /**
     * Mule has no entry of its own and resolves to the donkey profile, pack_equine. This works
     * because BY_SPECIES is declared, and so initialized, before this map.
     */
    private static final Map<String, Profile> ALIASES = Map.of(
            "minecraft:mule", BY_SPECIES.get("minecraft:donkey"));

    private NeutralMountCatalog() {
    }

    public static List<Profile> profiles() {
        return PROFILES;
    }

    public static Profile forSpecies(String speciesId) {
        Profile direct = BY_SPECIES.get(speciesId);
        // A direct profile wins over an alias, and unknown ids return null.
        return direct == null ? ALIASES.get(speciesId) : direct;
    }

    public static boolean eligible(String speciesId) {
        return forSpecies(speciesId) != null;
    }

    private static Profile p(String id, String species, Locomotion locomotion, Role role,
                             int seats, boolean cargo, boolean breeds) {
        return new Profile(id, species, locomotion, role, seats, cargo, breeds);
    }

    public enum Locomotion {
        LAND,
        MOUNTAIN,
        SNOW,
        LAVA,
        WATER
    }

    public enum Role {
        SPEED,
        CARGO,
        CARAVAN,
        JUMP,
        DEFENSE,
        SPECIALIST
    }

    public record Profile(
            String id,
            String speciesId,
            Locomotion locomotion,
            Role role,
            int seats,
            boolean cargo,
            boolean breeds
    ) {
        /**
         * Validation runs for every Profile, including the entries in the static table, so a bad
         * entry fails class initialization. Seats must be 1 or 2, and both ids must be non-blank.
         */
        public Profile {
            if (id == null || id.isBlank() || speciesId == null || speciesId.isBlank()
                    || locomotion == null || role == null || seats < 1 || seats > 2) {
                throw new IllegalArgumentException("Invalid neutral mount profile");
            }
        }
    }
}
