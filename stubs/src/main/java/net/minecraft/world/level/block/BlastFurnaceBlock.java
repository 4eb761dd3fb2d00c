// Stand-in for Minecraft's net.minecraft.world.level.block.BlastFurnaceBlock: the blast furnace block.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class BlastFurnaceBlock extends AbstractFurnaceBlock {
    public BlastFurnaceBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
