// Stand-in for Minecraft's net.minecraft.world.level.block.SeagrassBlock: seagrass, which grows under water and holds it.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public class SeagrassBlock extends Block implements LiquidBlockContainer {
    public SeagrassBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** Its fluid is a water source. */
    @Override
    protected FluidState getFluidState(BlockState state) {
        return Fluids.WATER.getSource(false);
    }
}
