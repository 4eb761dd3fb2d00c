// Stand-in for Minecraft's net.minecraft.world.level.block.FenceBlock: a fence.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Using it ties no leads, unlike Minecraft.
 */
public class FenceBlock extends CrossCollisionBlock {
    public FenceBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
