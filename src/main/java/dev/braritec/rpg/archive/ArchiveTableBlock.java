/*
 * A plain block whose only addition to Block is BeaconBeamBlock, reporting purple so a beacon beam
 * passing through it is tinted purple.
 */
package dev.braritec.rpg.archive;

import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.BeaconBeamBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class ArchiveTableBlock extends Block implements BeaconBeamBlock {
    public ArchiveTableBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public DyeColor getColor() {
        return DyeColor.PURPLE;
    }
}
