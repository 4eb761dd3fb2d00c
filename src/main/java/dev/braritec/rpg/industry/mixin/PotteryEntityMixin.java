/*
 * Lets PotteryAccess replace a decorated pot's private decorations field. The method only assigns
 * the field; no change marking or syncing happens here, so callers must handle that.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.archaeology.PotteryAccess;

import net.minecraft.world.level.block.entity.DecoratedPotBlockEntity;
import net.minecraft.world.level.block.entity.PotDecorations;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(DecoratedPotBlockEntity.class)
abstract class PotteryEntityMixin implements PotteryAccess {
    @Shadow
    private PotDecorations decorations;

    @Override
    public void forest$setDecorations(PotDecorations value) {
        decorations = value;
    }
}
