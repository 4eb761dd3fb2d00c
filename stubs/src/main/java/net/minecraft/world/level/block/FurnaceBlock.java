// Stand-in for Minecraft's net.minecraft.world.level.block.FurnaceBlock: the furnace block.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class FurnaceBlock extends AbstractFurnaceBlock {
    public FurnaceBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
