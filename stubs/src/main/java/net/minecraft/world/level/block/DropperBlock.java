// Stand-in for Minecraft's net.minecraft.world.level.block.DropperBlock: the dropper.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class DropperBlock extends DispenserBlock {
    public DropperBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
