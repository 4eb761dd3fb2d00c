/*
 * Reads the block at the entity's feet during movement and uses the tier ladder's climbing speed
 * in place of vanilla's.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.TierLadderBlock;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/** Replaces the vanilla climbing speed with the tier ladder's own speed while on one. */
@Mixin(LivingEntity.class)
abstract class TierLadderMovementMixin {
   /**
    * Every 0.2 constant in this method goes through the hook, so every use of that value in it
    * changes.
    */
   @ModifyConstant(method = "handleRelativeFrictionAndCalculateMovement", constant = @Constant(doubleValue = 0.2))
   private double forest$ladderSpeed(double vanilla) {
      LivingEntity entity = (LivingEntity)(Object)this;
      // Only the block at blockPosition() is checked. Any other block returns the unchanged
      // vanilla value of 0.2.
      return entity.level().getBlockState(entity.blockPosition()).getBlock() instanceof TierLadderBlock ladder
              ? ladder.climbingSpeed()
              : vanilla;
   }
}
