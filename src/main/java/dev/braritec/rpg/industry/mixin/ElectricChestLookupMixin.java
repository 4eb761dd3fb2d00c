/*
 * Makes chest container lookup on server levels return null unless every chunk the chest spans is
 * loaded.
 */
package dev.braritec.rpg.industry.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ChestBlock.class)
abstract class ElectricChestLookupMixin {
	/** Permit reading a chest only when the chunks of both halves are loaded. */
	@Inject(method = "getContainer", at = @At("HEAD"), cancellable = true)
	private static void forest$bothHalvesLoaded(ChestBlock block, BlockState state, Level level,
			BlockPos pos, boolean ignoreOpen, CallbackInfoReturnable<Container> result) {
		if (!(level instanceof ServerLevel server)) return;
		// A single chest needs only its own chunk. A half of a double chest also needs the chunk
		// of its connected half, which is checked only when the first chunk is present.
		boolean complete = server.hasChunkAt(pos);
		if (complete && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE)
			complete = server.hasChunkAt(ChestBlock.getConnectedBlockPos(pos, state));
		// Returning null here skips the vanilla lookup; client levels are never affected.
		if (!complete) result.setReturnValue(null);
	}
}
