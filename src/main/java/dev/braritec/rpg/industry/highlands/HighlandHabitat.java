/*
 * Measures a small area around a block to decide whether it suits one of two habitat kinds, and
 * checks whether a player may act on that area. survey first requires every position in a box to
 * be loaded. It then reads biome tags and counts rock, plant, shaded and open standing spots, and
 * Survey.fits applies per-kind thresholds to those counts.
 */
package dev.braritec.rpg.industry.highlands;

import dev.braritec.rpg.industry.shore.ShoreStudy;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class HighlandHabitat {
    public record Survey(boolean loaded, boolean mountain, boolean warm, int rocks, int open, int shade, int plants) {
        /**
         * Kind 0 needs a mountain biome with at least 6 rock blocks and 6 open spots. Every other
         * kind needs one of the warm biomes with at least 8 open spots, 2 shaded spots and 2 plant
         * blocks. An unloaded survey never fits.
         */
        public boolean fits(int kind) {
            return loaded && (kind == 0
                    ? mountain && rocks >= 6 && open >= 6
                    : warm && open >= 8 && shade >= 2 && plants >= 2);
        }
    }

    public static Survey survey(ServerLevel level, BlockPos root) {
        // The box runs from 2 below to 5 above the root, taller than the counting cube. If any
        // position in it is not loaded, an all-zero unloaded survey is returned.
        for (BlockPos position : BlockPos.betweenClosed(root.offset(-2, -2, -2), root.offset(2, 5, 2))) {
            if (!level.hasChunkAt(position)) {
                return new Survey(false, false, false, 0, 0, 0, 0);
            }
        }
        Holder<Biome> holder = level.getBiome(root);
        boolean mountain = holder.is(BiomeTags.IS_MOUNTAIN);
        // warm compares the biome's key with these vanilla identifiers, and a biome without a key
        // never counts as warm.
        boolean warm = Set.of("savanna", "savanna_plateau", "windswept_savanna", "badlands", "eroded_badlands", "wooded_badlands")
                .stream().anyMatch(name -> holder.unwrapKey()
                        .map(key -> key.identifier().equals(Identifier.withDefaultNamespace(name))).orElse(false));
        int rocks = 0;
        int open = 0;
        int shade = 0;
        int plants = 0;
        for (BlockPos position : BlockPos.betweenClosed(root.offset(-2, -2, -2), root.offset(2, 2, 2))) {
            BlockState state = level.getBlockState(position);
            if (state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(Blocks.SNOW_BLOCK) || state.is(Blocks.GRAVEL)) {
                rocks++;
            }
            if (state.is(BlockTags.FLOWERS) || state.is(Blocks.SHORT_GRASS) || state.is(Blocks.TALL_GRASS) || state.is(Blocks.DEAD_BUSH)) {
                plants++;
            }
            // Only solid blocks with two air blocks above count as spots. Rocks and plants are
            // tallied before this filter, so they cover every block of the 5x5x5 cube.
            if (!state.isSolidRender() || !level.getBlockState(position.above()).isAir()
                    || !level.getBlockState(position.above(2)).isAir()) {
                continue;
            }
            boolean sheltered = false;
            // A solid or leaf block three or four above makes the spot shaded. Otherwise it is
            // open only if the space above it sees the sky, so a roof higher up leaves the spot in
            // neither count.
            for (int dy = 3; dy <= 4; dy++) {
                BlockState cover = level.getBlockState(position.above(dy));
                if (cover.isSolidRender() || cover.is(BlockTags.LEAVES)) {
                    sheltered = true;
                    break;
                }
            }
            if (sheltered) {
                shade++;
            } else if (level.canSeeSky(position.above())) {
                open++;
            }
        }
        return new Survey(true, mountain, warm, rocks, open, shade, plants);
    }

    public static boolean permitted(ServerPlayer player, BlockPos root) {
        // Every position in the same box used for the loaded check must pass ShoreStudy.access,
        // and the first refusal ends the scan.
        for (BlockPos position : BlockPos.betweenClosed(root.offset(-2, -2, -2), root.offset(2, 5, 2))) {
            if (!ShoreStudy.access(player, position)) {
                return false;
            }
        }
        return true;
    }

    private HighlandHabitat() {
    }
}
