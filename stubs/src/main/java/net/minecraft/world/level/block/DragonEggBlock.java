// Stand-in for Minecraft's net.minecraft.world.level.block.DragonEggBlock: the dragon egg.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class DragonEggBlock extends FallingBlock {
    public DragonEggBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
