/*
 * Hooks arrow impacts on blocks and hands the struck position to FeriaGame for arrows owned by a
 * server player. The hook only observes and never cancels vanilla impact handling.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.classarena.FeriaGame;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Repassa à feria o bloco atingido por uma flecha disparada por jogador. */
@Mixin(AbstractArrow.class)
abstract class FeriaArrowMixin {

	@Inject(method = "onHitBlock", at = @At("HEAD"))
	private void forest$target(BlockHitResult hit, CallbackInfo ci) {
		// Arrows with no owner or with a non-player owner are ignored, since a null owner also
		// fails the instanceof test.
		if (!(((AbstractArrow) (Object) this).getOwner() instanceof ServerPlayer p)) return;
		FeriaGame.arrowHit(p, hit.getBlockPos());
	}
}
