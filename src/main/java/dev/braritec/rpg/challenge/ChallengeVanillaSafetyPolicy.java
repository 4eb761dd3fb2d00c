/*
 * Decides which block ids count as protected supports; a null or blank id also counts as
 * protected.
 */
package dev.braritec.rpg.challenge;

import java.util.Set;

public final class ChallengeVanillaSafetyPolicy {
    private static final Set<String> PROTECTED_SUPPORTS = Set.of(
            "minecraft:spawner", "minecraft:trial_spawner", "minecraft:vault",
            "minecraft:chest", "minecraft:trapped_chest", "minecraft:barrel",
            "minecraft:ender_chest", "minecraft:beacon", "minecraft:respawn_anchor",
            "minecraft:nether_portal", "minecraft:end_portal", "minecraft:end_gateway"
    );

    private ChallengeVanillaSafetyPolicy() {
    }

    /**
     * Any missing id answers true, so callers treat an unidentified block as one they must not
     * disturb.
     */
    public static boolean protectedSupport(String blockId) {
        return blockId == null || blockId.isBlank() || PROTECTED_SUPPORTS.contains(blockId);
    }
}
