// Stand-in for Minecraft's net.minecraft.world.level.block.BasePressurePlateBlock: a pressure plate.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public abstract class BasePressurePlateBlock extends Block {
    public BasePressurePlateBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
