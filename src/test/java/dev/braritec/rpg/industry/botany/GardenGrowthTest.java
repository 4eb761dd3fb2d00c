/*
 * Checks that a garden plant grows on the level's random block ticks: a watered, sunny daisy beside a
 * second kind of flower gains an age step within a few ticks once the random tick speed is raised.
 */
package dev.braritec.rpg.industry.botany;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.gamerules.GameRules;
import org.junit.jupiter.api.Test;

class GardenGrowthTest {
    @Test
    void readyDaisyGrowsOnRandomTicks() {
        IndustryAdmission.at(1915, 3865, () -> {
            var level = TestServer.host().server().overworld();
            // The water sits one block down and one block south of the daisy, and the second
            // catalog plant stands one block east, so the daisy has both water and a different
            // neighbour.
            BlockPos daisy = new BlockPos(1916, 70, 3865), poppy = daisy.east(), water = daisy.offset(0, -1, 1);
            // The random tick speed is a server-wide game rule, so it is saved here and put back
            // in the finally block; otherwise later tests would run at 4096.
            int speed = level.getGameRules().get(GameRules.RANDOM_TICK_SPEED);
            try {
                level.setBlock(water, Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
                level.setBlock(daisy, GardenCatalog.ALL.get(0).block().defaultBlockState(), Block.UPDATE_ALL);
                level.setBlock(poppy, GardenCatalog.ALL.get(1).block().defaultBlockState(), Block.UPDATE_ALL);
                // Raising the rule to 4096 gives every chunk section far more random block ticks
                // per game tick, so growth should come within a few ticks.
                level.getGameRules().set(GameRules.RANDOM_TICK_SPEED, 4096, level.getServer());
                // The loop stops as soon as the age leaves 0, or after 100 ticks; the assertion
                // below then fails if no tick grew the plant.
                for (int i = 0; i < 100 && level.getBlockState(daisy).getValue(GardenBlock.AGE) == 0; i++) TestServer.run("tick 1");
                assertTrue(level.getBlockState(daisy).getValue(GardenBlock.AGE) > 0);
            } finally {
                level.getGameRules().set(GameRules.RANDOM_TICK_SPEED, speed, level.getServer());
                // Cleanup also runs when the assertion fails, so these blocks do not stay for
                // other tests at the same spot; the water cell is refilled with stone, not air.
                level.setBlock(daisy, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                level.setBlock(poppy, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                level.setBlock(water, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            }
        });
    }
}
