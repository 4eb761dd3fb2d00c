// Stand-in for Minecraft's net.minecraft.world.level.block.BedBlock: a coloured bed.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class BedBlock extends AbstractBedBlock {
    public BedBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
