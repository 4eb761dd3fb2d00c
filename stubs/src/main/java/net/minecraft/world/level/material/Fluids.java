// Stand-in for Minecraft's net.minecraft.world.level.material.Fluids: the vanilla fluids, registered under their ids.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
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
        register("empty", EMPTY);
        register("flowing_water", FLOWING_WATER);
        register("water", WATER);
        register("flowing_lava", FLOWING_LAVA);
        register("lava", LAVA);
    }

    private static void register(String id, Fluid fluid) {
        net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.FLUID, net.minecraft.resources.Identifier.withDefaultNamespace(id), fluid);
    }

    /**
     * One class serves both water forms, told apart by the source flag, where the game uses
     * WaterFluid.Source and WaterFluid.Flowing.
     */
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
            return Blocks.WATER.defaultBlockState().setValue(LiquidBlock.LEVEL, getLegacyLevel(state));
        }
    }
}
