/*
 * Checks challenge wave scaling: extra waves for every two extra players and for the high MMR
 * band, clamped to the configured maximum, with the XP reward from the wave count.
 */
package dev.braritec.rpg.challenge;

import dev.braritec.rpg.config.RpgServerConfig.ChallengeRuntime;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ChallengeScalingTest {

    @Test
    void wavesGrowWithPartyAndMmrWithinLimits() {
        ChallengeRuntime config = ChallengeRuntime.defaults();
        assertEquals(2, ChallengeScaling.plan(1, 0, config).totalWaves());
        assertEquals(3, ChallengeScaling.plan(4, 200, config).totalWaves());
        assertEquals(4, ChallengeScaling.plan(5, 600, config).totalWaves());
        assertEquals(12 + 8 * 2, ChallengeScaling.plan(1, 0, config).rewardXp());
        assertThrows(IllegalArgumentException.class, () -> ChallengeScaling.plan(0, 0, config));
    }
}
