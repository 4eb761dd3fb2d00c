/*
 * Hands every painting to ArtExhibition on each tick, after vanilla's tick for block-attached
 * entities has run.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.art.ArtExhibition;

import net.minecraft.world.entity.decoration.BlockAttachedEntity;
import net.minecraft.world.entity.decoration.painting.Painting;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BlockAttachedEntity.class)
abstract class ArtPaintingTickMixin {
	@Inject(method = "tick", at = @At("TAIL"))
	private void forest$gallery(CallbackInfo ci) {
		// The hook sits on the shared parent class, so other attached entities are filtered out
		// here.
		if ((Object) this instanceof Painting painting) ArtExhibition.paintingTick(painting);
	}
}
