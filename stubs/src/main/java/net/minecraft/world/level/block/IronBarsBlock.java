// Stand-in for Minecraft's net.minecraft.world.level.block.IronBarsBlock: iron bars or a glass pane.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class IronBarsBlock extends CrossCollisionBlock {
    public IronBarsBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
