/*
 * Declares one method that sets a PotDecorations value on its implementer.
 */
package dev.braritec.rpg.industry.archaeology;

import net.minecraft.world.level.block.entity.PotDecorations;

public interface PotteryAccess {
    void forest$setDecorations(PotDecorations value);
}
