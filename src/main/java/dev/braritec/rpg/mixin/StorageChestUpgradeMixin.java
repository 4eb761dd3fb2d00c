/*
 * Intercepts every item's use on a block at its start, so that sneaking with a matching item on a
 * matching block runs the storage chest upgrade instead of the item's own behavior. Matching is
 * decided by StorageChestUpgrade.matches from the clicked block state and the held stack. The
 * server performs the upgrade, while the client only reports success.
 */
package dev.braritec.rpg.mixin;

import dev.braritec.rpg.storage.StorageChestUpgrade;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Item.class)
abstract class StorageChestUpgradeMixin {
	@Inject(method = "useOn", at = @At("HEAD"), cancellable = true)
	private void forest$upgrade(UseOnContext context, CallbackInfoReturnable<InteractionResult> callback) {
		Player player = context.getPlayer();
		BlockPos pos = context.getClickedPos();
		ItemStack stack = context.getItemInHand();
		BlockState state = context.getLevel().getBlockState(pos);
		// A null player, no sneak or no match leaves the callback untouched, so the item's own
		// useOn proceeds as usual.
		if (player == null || !player.isShiftKeyDown() || !StorageChestUpgrade.matches(state, stack)) {
			return;
		}

		// Setting a return value cancels the original method. The client answers SUCCESS without
		// changing anything, and the server returns whatever upgrade reports.
		callback.setReturnValue(player instanceof ServerPlayer server ? StorageChestUpgrade.upgrade(server, pos, stack) : InteractionResult.SUCCESS);
	}
}
