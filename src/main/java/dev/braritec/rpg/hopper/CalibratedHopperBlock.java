/*
 * Declares a hopper block that behaves exactly like the vanilla one; other code tells it apart by
 * checking a block state against the registered instance.
 */
package dev.braritec.rpg.hopper;

import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Distinct vanilla transfer endpoint. The block is recognized by identity
 * rather than by mutable presentation data.
 */
public final class CalibratedHopperBlock extends HopperBlock {
    public CalibratedHopperBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
