// Stand-in for Minecraft's net.minecraft.world.level.block.EndPortalBlock: the end portal.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class EndPortalBlock extends BaseEntityBlock {
    public EndPortalBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
