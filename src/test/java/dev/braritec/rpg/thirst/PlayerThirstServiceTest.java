/*
 * Checks that drinking restores the joined player's thirst up to the maximum, that salt spends
 * it, and the thirst rules for sprinting, regeneration and dehydration damage.
 */
package dev.braritec.rpg.thirst;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import net.minecraft.world.Difficulty;
import org.junit.jupiter.api.Test;

class PlayerThirstServiceTest {
    @Test
    void saltSpendsThirstAndWaterRestoresItUpToTheMaximum() {
        var player = TestServer.host().player();
        // getOrCreate makes the data if it is missing, so the plain get calls below always find
        // it.
        int before = PlayerThirstAttachments.getOrCreate(player).thirstLevel();
        PlayerThirstService.consumeForSalt(player, 12);
        int salted = PlayerThirstAttachments.get(player).thirstLevel();
        // Salt subtracts and clamps at zero. From 20 it leaves 8; from 5 it leaves 0.
        assertEquals(Math.max(0, before - 12), salted);
        PlayerThirstService.drinkWater(player);
        // Water adds 9 and is capped at 20, so 8 becomes 17.
        assertEquals(Math.min(20, salted + 9), PlayerThirstAttachments.get(player).thirstLevel());
        PlayerThirstService.drinkWater(player);
        // A second drink from 17 would reach 26 and is capped at 20.
        assertEquals(20, PlayerThirstAttachments.get(player).thirstLevel());
    }

    @Test
    void sprintAndRegenerationThresholdsAreInclusive() {
        // Sprinting needs at least 5 thirst, and natural regeneration needs at least 10. Both
        // bounds are inclusive.
        assertTrue(ThirstRules.canSprint(5));
        assertFalse(ThirstRules.canSprint(4));
        assertTrue(ThirstRules.canNaturallyRegenerate(10));
        assertFalse(ThirstRules.canNaturallyRegenerate(9));
    }

    @Test
    void dehydrationDamageRespectsDifficultyFloors() {
        // The float argument must fall below a limit set by the difficulty. Peaceful refuses even
        // at 20, easy at 10 and normal at 1, while hard allows 0.5.
        assertFalse(ThirstRules.dehydrationCanDamage(20F, Difficulty.PEACEFUL));
        assertFalse(ThirstRules.dehydrationCanDamage(10F, Difficulty.EASY));
        assertFalse(ThirstRules.dehydrationCanDamage(1F, Difficulty.NORMAL));
        assertTrue(ThirstRules.dehydrationCanDamage(0.5F, Difficulty.HARD));
    }

    @Test
    void activityUnitsScaleWithClimateWithinSupportedRange() {
        // With the first flag set, 100 units become 300 when the second flag is also set and 200
        // without it. A percent above ClimateRules.MAXIMUM_DRAIN_PERCENT is rejected.
        assertEquals(300, ThirstRules.scaledActivityUnits(true, true, 100));
        assertEquals(200, ThirstRules.scaledActivityUnits(true, false, 100));
        assertThrows(IllegalArgumentException.class, () -> ThirstRules.scaledActivityUnits(false, false, ClimateRules.MAXIMUM_DRAIN_PERCENT + 1));
    }
}
