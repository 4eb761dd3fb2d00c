/*
 * Checks the geology field-observation condition (GeologySurvey.condition): a player standing on
 * firm stone may observe, but not while standing in water.
 */
package dev.braritec.rpg.industry.geology;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class GeologySurveyTest {
    @Test
    void waterUnderfootIsNotFirmGround() {
        IndustryAdmission.at(2960, 4960, () -> {
            var player = TestServer.host().player();
            var level = player.level();
            BlockPos feet = new BlockPos(2960, 70, 4960);
            // The player's real ground state is saved so the finally block can restore it.
            boolean grounded = player.onGround();
            // The player is forced onto the ground so that only the block at the feet differs
            // between the two checks.
            player.setOnGround(true);
            try {
                // An empty string means observation is allowed; otherwise the result is a reason
                // code.
                assertEquals("", GeologySurvey.condition(player, 1));
                level.setBlock(feet, Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
                assertEquals("firm_ground", GeologySurvey.condition(player, 1));
            } finally {
                player.setOnGround(grounded);
                // Clearing the water keeps this spot as it was for any later test.
                level.setBlock(feet, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        });
    }
}
