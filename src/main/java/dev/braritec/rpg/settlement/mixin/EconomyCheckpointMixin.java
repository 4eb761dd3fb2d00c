/*
 * Intercepts SavedDataStorage.scheduleSave so that EconomyJournal.checkpoint can supply the future
 * handed back to the caller.
 */
package dev.braritec.rpg.settlement.mixin;

import dev.braritec.rpg.settlement.exchange.EconomyJournal;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.storage.SavedDataStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets the economy journal replace a scheduled save with its own pending
 * checkpoint when it has one. */
@Mixin(SavedDataStorage.class)
abstract class EconomyCheckpointMixin {
	@Inject(method = "scheduleSave", at = @At("HEAD"), cancellable = true)
	private void forest$fence(CallbackInfoReturnable<CompletableFuture<?>> callback) {
		// A null from checkpoint lets the vanilla save run unchanged. Any other value skips
		// vanilla's save for this call, and the caller waits on the journal's future instead.
		CompletableFuture<?> pending = EconomyJournal.checkpoint((SavedDataStorage) (Object) this);
		if (pending != null)
			callback.setReturnValue(pending);
	}
}
