/*
 * Decides which spawn reasons earn a fallback threat snapshot when a mob first loads; a null
 * reason returns false.
 */
package dev.braritec.rpg.mmr;

import net.minecraft.world.entity.EntitySpawnReason;

public final class MobThreatOrigins {
    private MobThreatOrigins() {
    }

    public static boolean isEligible(EntitySpawnReason reason) {
        if (reason == null) {
            return false;
        }
        return switch (reason) {
            case NATURAL,
                    CHUNK_GENERATION,
                    SPAWNER,
                    STRUCTURE,
                    MOB_SUMMONED,
                    JOCKEY,
                    EVENT,
                    CONVERSION,
                    REINFORCEMENT,
                    TRIGGERED,
                    PATROL,
                    TRIAL_SPAWNER -> true;
            // Every reason not named in the list above lands here and gets no fallback snapshot.
            default -> false;
        };
    }
}
