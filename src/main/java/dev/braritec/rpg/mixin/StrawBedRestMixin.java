/*
 * Takes over right-clicks without an item on straw beds and routes them to the rest system instead
 * of normal bed handling. Other bed blocks pass straight through. On the client only a sneaking
 * click is claimed. On the server RestService.useStrawBed decides, and its result replaces the
 * vanilla one unless it is PASS.
 */
package dev.braritec.rpg.mixin;

import dev.braritec.rpg.rest.RestService;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractBedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractBedBlock.class)
abstract class StrawBedRestMixin {
	@Inject(method = "useWithoutItem", at = @At("HEAD"), cancellable = true)
	private void forest$camp(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit, CallbackInfoReturnable<InteractionResult> cir) {
		if (!state.is(Blocks.STRAW_BED)) {
			return;
		}

		// The client side does not consult RestService, so it only predicts success for sneak
		// clicks. Non-sneak clicks fall through to vanilla bed handling.
		if (level.isClientSide()) {
			if (player.isShiftKeyDown()) {
				cir.setReturnValue(InteractionResult.SUCCESS);
			}
			return;
		}

		if (player instanceof ServerPlayer serverPlayer) {
			InteractionResult result = RestService.useStrawBed(serverPlayer, pos);
			// PASS means the rest system declined, so the vanilla bed interaction still runs.
			if (result != InteractionResult.PASS) {
				cir.setReturnValue(result);
			}
		}
	}
}
