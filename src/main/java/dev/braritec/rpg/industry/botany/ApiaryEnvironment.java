/*
 * Gives apiaries two location checks. region sorts the biome at a position into one of four nectar
 * regions, 0 to 3. garden tests whether watered ground is surrounded by enough different
 * bee-attracting flowers.
 */
package dev.braritec.rpg.industry.botany;

import java.util.HashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.entity.animal.bee.Bee;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Biome region and flower-garden checks used by apiaries. */
public final class ApiaryEnvironment {
    public static int region(ServerLevel level, BlockPos pos) {
        var biome = level.getBiome(pos);
        String path = biome.unwrapKey().map(key -> key.identifier().getPath()).orElse("");
        // Checks run in order, so a river or swamp biome that also carries a forest tag still
        // counts as region 2.
        if (biome.is(BiomeTags.IS_RIVER) || path.contains("swamp")) return 2;
        if (biome.is(BiomeTags.IS_MOUNTAIN)) return 3;
        if (biome.is(BiomeTags.IS_FOREST) || biome.is(BiomeTags.IS_TAIGA) || biome.is(BiomeTags.IS_JUNGLE)) return 1;
        return 0;
    }

    public static boolean garden(ServerLevel level, BlockPos pos) {
        if (!BotanyEnvironment.watered(level, pos)) return false;
        java.util.HashSet<Block> species = new java.util.HashSet<>();
        // Scans a 7 by 3 by 7 box around the position, 147 blocks in all, and skips blocks in
        // unloaded chunks.
        for (BlockPos check : BlockPos.betweenClosed(pos.offset(-3, -1, -3), pos.offset(3, 1, 3))) {
            if (!level.hasChunkAt(check)) continue;
            BlockState state = level.getBlockState(check);
            if (Bee.attractsBees(state)) {
                Block block = state.getBlock();
                // A GardenBlock counts as its variety's source block, so it does not add a species
                // beyond that source.
                species.add(block instanceof GardenBlock garden ? garden.variety.source() : block);
            }
        }
        // Needs at least three distinct flower kinds.
        return species.size() >= 3;
    }

    private ApiaryEnvironment() {
    }
}
