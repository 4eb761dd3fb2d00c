// Stand-in for Minecraft's net.minecraft.world.level.block.BrewingStandBlock: the brewing stand.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class BrewingStandBlock extends BaseEntityBlock {
    public BrewingStandBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
