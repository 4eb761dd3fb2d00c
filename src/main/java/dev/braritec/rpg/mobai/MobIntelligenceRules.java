/*
 * Groups mob ids into species families by path alone, ignoring the namespace, and decides whether
 * a mob may start an ecological hunt. Two mobs share a threat only when both fall in the same real
 * family. For example, "minecraft:husk" and "minecraft:drowned" are both ZOMBIE and share a
 * threat, while two cows are NONE and do not.
 */
package dev.braritec.rpg.mobai;

import java.util.Set;

/** Stateless species-family rules for shared threats and ecological hunting. */
public final class MobIntelligenceRules {
    private static final Set<String> SKELETONS = Set.of(
            "skeleton", "stray", "bogged", "wither_skeleton");
    /**
     * zombified_piglin belongs here rather than in PIGLINS.
     */
    private static final Set<String> ZOMBIES = Set.of(
            "zombie", "husk", "drowned", "zombie_villager", "zombified_piglin");
    /**
     * Witch and ravager count as illagers here.
     */
    private static final Set<String> ILLAGERS = Set.of(
            "pillager", "vindicator", "evoker", "illusioner", "ravager", "witch");
    private static final Set<String> PIGLINS = Set.of("piglin", "piglin_brute");
    private static final Set<String> SPIDERS = Set.of("spider", "cave_spider");
    private static final Set<String> GUARDIANS = Set.of("guardian", "elder_guardian");
    private static final Set<String> SLIMES = Set.of("slime", "magma_cube");

    private MobIntelligenceRules() {
    }

    public static boolean canStartEcologicalHunt(
            boolean alive, boolean hasTarget, boolean baby, boolean tamed,
            boolean leashed, boolean named, boolean passenger, boolean vehicle
    ) {
        // Every listed state blocks a hunt, so named, tamed, leashed, baby, mounted or carrying
        // mobs, and mobs that already have a target, never start one.
        return alive && !hasTarget && !baby && !tamed && !leashed && !named && !passenger && !vehicle;
    }

    /**
     * The sets are disjoint, so check order does not change the result. Unknown or null ids give
     * NONE.
     */
    public static Family family(String entityId) {
        String path = path(entityId);
        if (SKELETONS.contains(path)) {
            return Family.SKELETON;
        }
        if (ZOMBIES.contains(path)) {
            return Family.ZOMBIE;
        }
        if (ILLAGERS.contains(path)) {
            return Family.ILLAGER;
        }
        if (PIGLINS.contains(path)) {
            return Family.PIGLIN;
        }
        if (SPIDERS.contains(path)) {
            return Family.SPIDER;
        }
        if (GUARDIANS.contains(path)) {
            return Family.GUARDIAN;
        }
        if (SLIMES.contains(path)) {
            return Family.SLIME;
        }
        return Family.NONE;
    }

    public static boolean sharesThreat(String damagedId, String allyId) {
        Family family = family(damagedId);
        // NONE never matches, even against another NONE.
        return family != Family.NONE && family == family(allyId);
    }

    private static String path(String id) {
        if (id == null) {
            return "";
        }
        int separator = id.indexOf(':');
        return separator >= 0 ? id.substring(separator + 1) : id;
    }

    public enum Family {
        NONE,
        SKELETON,
        ZOMBIE,
        ILLAGER,
        PIGLIN,
        SPIDER,
        GUARDIAN,
        SLIME
    }
}
