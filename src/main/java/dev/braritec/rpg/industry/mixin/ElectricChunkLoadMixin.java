/*
 * Runs ElectricMigration.loaded on a chunk each time it is marked loaded, after vanilla setLoaded
 * finishes; marking it unloaded triggers nothing.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.electric.ElectricMigration;

import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelChunk.class)
abstract class ElectricChunkLoadMixin {
	@Inject(method = "setLoaded", at = @At("RETURN"))
	private void forest$deferredLoadedMigration(boolean loaded, CallbackInfo info) {
		if (loaded) ElectricMigration.loaded((LevelChunk) (Object) this);
	}
}
