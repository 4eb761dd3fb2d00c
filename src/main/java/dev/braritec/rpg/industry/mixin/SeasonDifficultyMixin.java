/*
 * Hooks difficulty lookups on every LevelAccessor. Only server levels that SeasonWorlds reports as
 * managed are forced to HARD; client levels and unmanaged worlds keep the normal lookup.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.season.SeasonWorlds;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Managed season worlds always report Hard difficulty, independent of the server default. */
@Mixin(LevelAccessor.class)
interface SeasonDifficultyMixin {
	@Inject(method = "getDifficulty", at = @At("HEAD"), cancellable = true)
	private void forest$hard(CallbackInfoReturnable<Difficulty> ci) {
		if ((Object) this instanceof ServerLevel level && SeasonWorlds.managed(level))
			ci.setReturnValue(Difficulty.HARD);
	}
}
