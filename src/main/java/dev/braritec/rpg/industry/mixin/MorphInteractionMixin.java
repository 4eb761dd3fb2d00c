/*
 * Restricts server-side block and item interaction for morphed players, and sends a "restricted"
 * notice on each refused action. Breaking blocks is refused. Using an item in the air is refused
 * except for morph runes and written books. Using a morph rune on a block asks MorphRuntime to end
 * the morph, while any other item on a block is refused.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.morph.MorphRuneItem;
import dev.braritec.rpg.industry.morph.MorphRuntime;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Closes mining and item input while preserving end-rune recovery. */
@Mixin(value = ServerPlayerGameMode.class, priority = 1500)
abstract class MorphInteractionMixin {
	@Shadow @Final protected ServerPlayer player;

	@Inject(method = "destroyBlock", at = @At("HEAD"), cancellable = true)
	private void forest$noMining(BlockPos at, CallbackInfoReturnable<Boolean> ci) {
		// Returning false reports the block as not destroyed, and the vanilla destroy logic is
		// skipped.
		if (MorphRuntime.active(player)) {
			MorphRuntime.notice(player, "restricted");
			ci.setReturnValue(false);
		}
	}

	@Inject(method = "useItem", at = @At("HEAD"), cancellable = true)
	private void forest$use(ServerPlayer p, Level level, ItemStack item, InteractionHand hand,
			CallbackInfoReturnable<InteractionResult> ci) {
		// Morph runes and written books reach vanilla use, which keeps rune recovery and book
		// reading available.
		if (MorphRuntime.active(p) && !(item.getItem() instanceof MorphRuneItem)
			&& !item.is(Items.WRITTEN_BOOK)) {
			MorphRuntime.notice(p, "restricted");
			ci.setReturnValue(InteractionResult.FAIL);
		}
	}

	@Inject(method = "useItemOn", at = @At("HEAD"), cancellable = true)
	private void forest$noTools(ServerPlayer p, Level level, ItemStack item, InteractionHand hand, BlockHitResult hit,
			CallbackInfoReturnable<InteractionResult> ci) {
		if (MorphRuntime.active(p)) {
			// Both branches return FAIL; a rune on a block only sends the end request, and the
			// block is not used.
			if (item.getItem() instanceof MorphRuneItem) MorphRuntime.requestEnd(p);
			else MorphRuntime.notice(p, "restricted");
			ci.setReturnValue(InteractionResult.FAIL);
		}
	}
}
