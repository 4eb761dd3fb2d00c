/*
 * Defines a fixed table of hunter species and the prey ids each may hunt, with a detection range
 * and a minimum attempt interval. Hunter lookups and prey checks normalize bare ids to the
 * minecraft namespace, so "cat" and "minecraft:cat" match the same profile.
 */
package dev.braritec.rpg.mobai;

import java.util.List;
import java.util.Set;

/** Data-shaped ecological predator-prey relationships with explicit bounds. */
public final class MobEcologyCatalog {
    private static final List<Profile> PROFILES = List.of(
            new Profile("minecraft:cat", Set.of("minecraft:silverfish", "minecraft:endermite"), 10, 40),
            new Profile("minecraft:ocelot", Set.of("minecraft:silverfish", "minecraft:endermite"), 10, 40),
            new Profile("minecraft:fox", Set.of("minecraft:silverfish", "minecraft:endermite",
                    "braritec_rpg:crab"), 10, 40),
            new Profile("minecraft:polar_bear", Set.of("minecraft:cod", "minecraft:salmon"), 14, 60),
            new Profile("minecraft:dolphin", Set.of("minecraft:drowned"), 16, 50));

    private MobEcologyCatalog() {
    }

    public static List<Profile> profiles() {
        return PROFILES;
    }

    public static Profile profile(String hunterId) {
        String normalized = normalize(hunterId);
        // Linear search that returns the first matching profile, or null for an unknown or blank
        // id.
        return PROFILES.stream().filter(profile -> profile.hunterId().equals(normalized)).findFirst().orElse(null);
    }

    public static boolean isPrey(Profile profile, String targetId) {
        // Prey entries are stored as written, so only full namespaced ids in the set can match the
        // normalized target.
        return profile != null && profile.preyIds().contains(normalize(targetId));
    }

    private static String normalize(String id) {
        if (id == null || id.isBlank()) {
            return "";
        }
        // Any id that already contains a colon is kept unchanged, including ids from other
        // namespaces such as "braritec_rpg:crab".
        return id.indexOf(':') >= 0 ? id : "minecraft:" + id;
    }

    public record Profile(String hunterId, Set<String> preyIds, int range, int attemptIntervalTicks) {
        /**
         * Normalizes the hunter id and copies the prey set. It rejects a blank hunter, an empty
         * prey set, a range below 2, or an interval below 10 ticks.
         */
        public Profile {
            hunterId = MobEcologyCatalog.normalize(hunterId);
            preyIds = Set.copyOf(preyIds);
            if (hunterId.isBlank() || preyIds.isEmpty() || range < 2 || attemptIntervalTicks < 10) {
                throw new IllegalArgumentException("Invalid mob ecology profile");
            }
        }
    }
}
