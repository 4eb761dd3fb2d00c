// Stand-in for Minecraft's net.minecraft.world.level.block.BeaconBeamBlock: a block that colours a beacon beam.
package net.minecraft.world.level.block;

import net.minecraft.world.item.DyeColor;

public interface BeaconBeamBlock {
    DyeColor getColor();
}
