/*
 * Checks the water rule of the forest creature habitats (CreatureSpawns.habitat): land creatures
 * that fit overworld plains or the deep lose that habitat when their spot holds water, and
 * parrotfish still need a warm ocean even in water.
 */
package dev.braritec.rpg.creature;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class CreatureSpawnsWaterTest {
    @Test
    void landCreaturesRefuseWaterSpots() {
        var level = TestServer.host().server().overworld();
        BlockPos plains = new BlockPos(2985, 70, 4985), deep = new BlockPos(2985, 30, 4985);
        // The spots' chunk is loaded, as a player nearby keeps it.
        level.getChunkAt(plains);
        try {
            assertTrue(CreatureSpawns.habitat(CreatureKind.COMPOST_BEETLE, level, plains));
            assertTrue(CreatureSpawns.habitat(CreatureKind.GOBLIN, level, deep));
            level.setBlock(plains, Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(deep, Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
            assertFalse(CreatureSpawns.habitat(CreatureKind.COMPOST_BEETLE, level, plains));
            assertFalse(CreatureSpawns.habitat(CreatureKind.GOBLIN, level, deep));
            assertFalse(CreatureSpawns.habitat(CreatureKind.PARROTFISH, level, plains));
        } finally {
            level.setBlock(plains, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(deep, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }
}
