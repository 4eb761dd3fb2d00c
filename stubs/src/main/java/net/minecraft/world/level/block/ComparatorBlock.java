// Stand-in for Minecraft's net.minecraft.world.level.block.ComparatorBlock: the comparator.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class ComparatorBlock extends DiodeBlock {
    public ComparatorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
