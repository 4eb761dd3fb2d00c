/*
 * Checks the wildlife flight target in a bat's AI step (Bat.customServerAiStep through
 * WildlifeFlight.target): by day, with a player near but not close, a flying bat heads for a roost
 * (dark air under stone) two blocks east of it.
 */
package dev.braritec.rpg.industry.wildlife;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class BatFlightTargetTest {
    @Test
    void aBatFliesToARoostByDay() {
        IndustryAdmission.at(2340, 4110, () -> {
            var level = TestServer.host().server().overworld();
            long time = level.getDayTime();
            BlockPos ceiling = new BlockPos(2347, 74, 4110);
            level.setDayTime(6000);
            level.setBlock(ceiling, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            Bat bat = EntityTypes.BAT.spawn(level, new BlockPos(2345, 72, 4110), EntitySpawnReason.NATURAL);
            try {
                TestServer.run("tick 5");
                assertTrue(bat.getDeltaMovement().x > 0, String.valueOf(bat.getDeltaMovement()));
            } finally {
                bat.discard();
                level.setBlock(ceiling, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                level.setDayTime(time);
            }
        });
    }
}
