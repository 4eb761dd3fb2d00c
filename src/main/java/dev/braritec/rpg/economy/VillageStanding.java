/*
 * Records one player's standing with one village: a reputation, counts of completed and failed
 * tasks, and the last day a task was completed, plus a codec for saving it. Decoding goes through
 * the compact constructor, so out-of-range saved values throw instead of producing a record.
 */
package dev.braritec.rpg.economy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public record VillageStanding(
        String playerId,
        String villageKey,
        int reputation,
        int completed,
        int failed,
        long lastCompletedDay
) {
    /**
     * Missing optional fields decode as reputation 0, zero counts and -1 for the last day, and the
     * constructor accepts all of these; only the constructor checks the reputation range.
     */
    public static final Codec<VillageStanding> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("player").forGetter(VillageStanding::playerId),
            Codec.STRING.fieldOf("village").forGetter(VillageStanding::villageKey),
            Codec.INT.optionalFieldOf("reputation", 0).forGetter(VillageStanding::reputation),
            Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("completed", 0).forGetter(VillageStanding::completed),
            Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("failed", 0).forGetter(VillageStanding::failed),
            Codec.LONG.optionalFieldOf("last_completed_day", -1L).forGetter(VillageStanding::lastCompletedDay)
    ).apply(instance, VillageStanding::new));

    /**
     * Reputation must stay within -100..100. -1 is the lowest allowed last day and marks that no
     * task has been completed.
     */
    public VillageStanding {
        if (playerId == null || playerId.isBlank() || villageKey == null || villageKey.isBlank()
                || reputation < -100 || reputation > 100 || completed < 0 || failed < 0 || lastCompletedDay < -1L) {
            throw new IllegalArgumentException("Invalid village standing");
        }
    }
}
