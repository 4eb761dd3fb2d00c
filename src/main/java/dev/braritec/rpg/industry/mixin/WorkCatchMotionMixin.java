/*
 * After each item entity finishes its vanilla tick, WorkFishingCatch.tick receives the entity, so
 * it sees the item's position and motion as already updated for that tick.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.mastery.WorkFishingCatch;

import net.minecraft.world.entity.item.ItemEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemEntity.class)
abstract class WorkCatchMotionMixin {
	@Inject(method = "tick", at = @At("TAIL"))
	private void forest$physicalCatch(CallbackInfo ci) {
		WorkFishingCatch.tick((ItemEntity) (Object) this);
	}
}
