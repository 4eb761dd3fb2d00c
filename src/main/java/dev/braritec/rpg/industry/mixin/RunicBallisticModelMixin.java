/*
 * Shortens the use duration that the bow's client item model reads for its pull pose. This
 * shortening applies only to bows with the ballistic rune. It keeps the drawn look in step with
 * the later power gain that the bow's release uses.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.mastery.CombatRunes;
import dev.braritec.rpg.industry.mastery.RunicArtRules;

import net.minecraft.client.renderer.item.properties.numeric.UseDuration;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Keeps the bow's drawing pose in step with the longer ballistic draw. */
@Mixin(UseDuration.class)
abstract class RunicBallisticModelMixin {
    @Inject(method = "useDuration", at = @At("RETURN"), cancellable = true)
    private static void forest$honestBowDraw(ItemStack stack, LivingEntity user,
                                              CallbackInfoReturnable<Integer> cir) {
        // Subtracts the same ballisticDrawTicks that releaseUsing subtracts, and floors the result
        // at 0. For the first ballisticDrawTicks ticks the bow therefore shows no pull.
        if (stack.getItem() instanceof BowItem && CombatRunes.has(stack, CombatRunes.Kind.BALLISTIC))
            cir.setReturnValue(Math.max(0, cir.getReturnValue() - RunicArtRules.get().ballisticDrawTicks()));
    }
}
