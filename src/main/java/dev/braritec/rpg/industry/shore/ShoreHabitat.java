/*
 * Decides whether the blocks around a root position suit one of three habitat kinds, and checks
 * that a player may act on every block in that area. survey first requires every chunk in an
 * 11×9×11 box around the root to be loaded. It then counts water, sand, clay, moss, plants, shaded
 * water and open banks in the inner 9×6×9 box. Survey.fits turns those counts into a yes or no per
 * kind, and permitted walks the same inner box through ShoreStudy.access.
 */
package dev.braritec.rpg.industry.shore;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class ShoreHabitat {
    public record Survey(boolean loaded, int water, int sand, int bank, int plants,
                         int clay, int moss, int shade) {
        /**
         * Only kinds 0, 1 and 2 can pass, and an unloaded survey never passes. For example, water
         * 10, sand 12 and bank 6 fit kind 0 but not kind 1, which needs 16 water.
         */
        public boolean fits(int kind) {
            return loaded && switch (kind) {
                case 0 -> water >= 8 && sand >= 12 && bank >= 6;
                case 1 -> water >= 16 && bank >= 4 && plants >= 3;
                case 2 -> water >= 16 && clay >= 8 && moss >= 6 && shade >= 8;
                default -> false;
            };
        }
    }

    public static Survey survey(ServerLevel level, BlockPos root) {
        // The outer box covers every block read later: above(2) of the top layer reaches root+5,
        // and neighbour checks reach x/z ±5 and y root-3.
        for (BlockPos pos : BlockPos.betweenClosed(root.offset(-5, -3, -5), root.offset(5, 5, 5)))
            if (!level.hasChunkAt(pos)) return new Survey(false, 0, 0, 0, 0, 0, 0, 0);
        int water = 0, sand = 0, bank = 0, plants = 0, clay = 0, moss = 0, shade = 0;
        for (BlockPos pos : BlockPos.betweenClosed(root.offset(-4, -2, -4), root.offset(4, 3, 4))) {
            BlockState state = level.getBlockState(pos);
            if (level.getFluidState(pos).is(FluidTags.WATER)) {
                water++;
                // Scans upward from just above the water to root+4, stopping at the first cover,
                // so each water block adds at most one to shade.
                for (int y = pos.getY() + 1; y <= root.getY() + 4; y++) {
                    BlockState cover = level.getBlockState(new BlockPos(pos.getX(), y, pos.getZ()));
                    if (cover.isSolidRender() || cover.is(BlockTags.LEAVES)) {
                        shade++;
                        break;
                    }
                }
            }
            if (state.is(Blocks.SAND)) sand++;
            if (state.is(Blocks.CLAY)) clay++;
            if (state.is(Blocks.MOSS_BLOCK) || state.is(Blocks.MOSS_CARPET)) moss++;
            if (state.is(Blocks.LILY_PAD) || state.is(Blocks.SEAGRASS) || state.is(Blocks.TALL_SEAGRASS)
                    || state.is(Blocks.SMALL_DRIPLEAF) || state.is(Blocks.BIG_DRIPLEAF)) plants++;
            // A bank is a solid block with two air blocks and open sky above it and water beside
            // it at its own level or one lower; the break stops it counting more than once.
            if (state.isSolidRender() && level.getBlockState(pos.above()).isAir()
                    && level.getBlockState(pos.above(2)).isAir() && level.canSeeSky(pos.above())) {
                for (var d : Direction.Plane.HORIZONTAL)
                    if (level.getFluidState(pos.relative(d)).is(FluidTags.WATER)
                            || level.getFluidState(pos.relative(d).below()).is(FluidTags.WATER)) {
                        bank++;
                        break;
                    }
            }
        }
        return new Survey(true, water, sand, bank, plants, clay, moss, shade);
    }

    /**
     * A single refused block anywhere in the surveyed box refuses the whole area.
     */
    public static boolean permitted(ServerPlayer player, BlockPos root) {
        for (BlockPos pos : BlockPos.betweenClosed(root.offset(-4, -2, -4), root.offset(4, 3, 4)))
            if (!ShoreStudy.access(player, pos)) return false;
        return true;
    }

    private ShoreHabitat() {}
}
