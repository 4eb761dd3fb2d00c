/*
 * Checks the shared cohort rating (CohortDifficulty.average): players in range anchor the cohort and
 * their ratings are averaged; with nobody in range, or a zero radius off-centre, the fallback is used.
 */
package dev.braritec.rpg.industry.living;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class CohortDifficultyTest {
    /* In range: the player's rating; out of range or radius 0 off-centre: the fallback. */
    @Test
    void averageOrFallback() {
        IndustryAdmission.at(1925, 1905, () -> {
            ServerPlayer player = TestServer.host().player();
            BlockPos origin = new BlockPos(1928, 70, 1905);
            assertEquals(7, CohortDifficulty.average(player.level(), origin, 8, player, p -> 7, -1));
            assertEquals(7, CohortDifficulty.average(player.level(), origin, 8, null, p -> 7, -1));
            assertEquals(-1, CohortDifficulty.average(player.level(), origin, 2, player, p -> 7, -1));
            assertEquals(-1, CohortDifficulty.average(player.level(), new BlockPos(1925, 70, 1905), -4, player, p -> 7, -1));
        });
    }
}
