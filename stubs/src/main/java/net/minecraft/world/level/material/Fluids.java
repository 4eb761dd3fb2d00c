// Stand-in for Minecraft's net.minecraft.world.level.material.Fluids: the vanilla fluids, registered under their ids.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class Fluids {
    public static final Fluid EMPTY = new Fluid() {
    };
    public static final FlowingFluid FLOWING_WATER = new Water(false);
    public static final FlowingFluid WATER = new Water(true);
    public static final FlowingFluid FLOWING_LAVA = new LavaFluid.Flowing();
    public static final FlowingFluid LAVA = new LavaFluid.Source();

    static {
        FLOWING_WATER.pair(WATER);
        WATER.pair(FLOWING_WATER);
        FLOWING_LAVA.pair(LAVA);
        LAVA.pair(FLOWING_LAVA);
    }

    private static class Water extends FlowingFluid {
        Water(boolean source) {
            super(source);
        }

        @Override
        protected String family() {
            return "water";
        }

        @Override
        protected BlockState createLegacyBlock(FluidState state) {
            return Blocks.WATER.defaultBlockState();
        }
    }
}
