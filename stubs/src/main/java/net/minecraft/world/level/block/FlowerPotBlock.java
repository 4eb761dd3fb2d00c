// Stand-in for Minecraft's net.minecraft.world.level.block.FlowerPotBlock: a flower pot.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class FlowerPotBlock extends Block {
    public FlowerPotBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
