// Stand-in for Minecraft's net.minecraft.world.level.material.LavaFluid: lava, as a source or flowing fluid.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

public abstract class LavaFluid extends FlowingFluid {
    protected LavaFluid(boolean source) {
        super(source);
    }

    @Override
    protected String family() {
        return "lava";
    }

    @Override
    protected BlockState createLegacyBlock(FluidState state) {
        return Blocks.LAVA.defaultBlockState().setValue(LiquidBlock.LEVEL, getLegacyLevel(state));
    }

    public static class Source extends LavaFluid {
        public Source() {
            super(true);
        }
    }

    public static class Flowing extends LavaFluid {
        public Flowing() {
            super(false);
        }
    }

    @Override
    protected boolean isRandomlyTicking() {
        return true;
    }

    @Override
    protected void randomTick(ServerLevel level, BlockPos pos, FluidState state, RandomSource random) {
        // The random source goes unused here: fire lights the air straight above whenever a block
        // beside it burns from lava, with no fire-tick game rule check. Minecraft's lava checks
        // that rule and tries random spots near or above instead.
        BlockPos above = pos.above();
        if (!level.getBlockState(above).isAir()) return;
        for (Direction direction : Direction.values()) {
            if (level.getBlockState(above.relative(direction)).ignitedByLava()) {
                level.setBlock(above, Blocks.FIRE.defaultBlockState(), Block.UPDATE_ALL);
                return;
            }
        }
    }
}
