/*
 * Checks the caves of generated terrain (the carving step, then the mod's cave features through their placement
 * filters): the chunks of a noise level that no save holds are carved before they are decorated, so cave rubble
 * (slabs, stairs and buttons on cave floors) and saltpeter crystals generate in their cave air.
 */
package dev.braritec.rpg.worldgen;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.mineral.FantasyMineralContent;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class GeneratedCavesJobTest {
    @Test
    void caveRubbleAndSaltpeterGenerateInCaves() {
        ServerLevel level = TestServer.host().server().getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse("braritec_rpg:season_uhc_overworld")));
        Set<Block> rubble = Set.of(Blocks.STONE_SLAB, Blocks.STONE_STAIRS, Blocks.STONE_BUTTON, Blocks.COBBLED_DEEPSLATE_SLAB,
                Blocks.COBBLED_DEEPSLATE_STAIRS, Blocks.POLISHED_BLACKSTONE_BUTTON);
        int rubbles = 0, crystals = 0;
        // A few chunks in ten hold saltpeter crystals: the chunks of a square of 20 by 20 are generated until both are found.
        for (int i = 0; i < 400 && (rubbles == 0 || crystals == 0); i++) {
            for (BlockPos pos : level.getChunk(60 + i % 20, 60 + i / 20).blockPositions()) {
                Block block = level.getBlockState(pos).getBlock();
                if (rubble.contains(block) && level.getBlockState(pos.above()).isAir()) rubbles++;
                if (block == FantasyMineralContent.SALTPETER_CRYSTAL) crystals++;
            }
        }
        assertTrue(rubbles > 0 && crystals > 0, rubbles + " rubble, " + crystals + " crystals");
    }
}
