/*
 * Answers, on the server, whether a stack may enter a destination container during a transfer.
 */
package dev.braritec.rpg.hopper;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.HopperBlockEntity;

/** Shared access implementing the server-side receive decision. */
public final class CalibratedHopperFilter {
    private CalibratedHopperFilter() {
    }

    /**
     * A destination's filter is read only when it is a hopper block entity on the calibrated
     * block; for example, a plain chest returns true without reading any attachment.
     */
    public static boolean accepts(Container destination, ItemStack stack) {
        return !(destination instanceof HopperBlockEntity hopper
                && hopper.getBlockState().is(CalibratedHopperBlocks.CALIBRATED_HOPPER))
                || HopperFilterAttachments.get(hopper).accepts(stack);
    }
}
