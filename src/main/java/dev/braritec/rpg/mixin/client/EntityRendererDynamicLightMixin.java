/*
 * Raises the block light used when an entity is rendered. After the normal lookup returns, its
 * value and the block position are passed to DynamicLightClient.boostBlockLevel, and that result
 * becomes the value the renderer gets.
 */
package dev.braritec.rpg.mixin.client;

import dev.braritec.rpg.client.dynamiclight.DynamicLightClient;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EntityRenderer.class)
abstract class EntityRendererDynamicLightMixin {
	@Inject(method = "getBlockLightLevel", at = @At("RETURN"), cancellable = true)
	private void braritecRpg$applyHeldLight(Entity entity, BlockPos position, CallbackInfoReturnable<Integer> cir) {
		cir.setReturnValue(DynamicLightClient.boostBlockLevel(position, cir.getReturnValue()));
	}
}
