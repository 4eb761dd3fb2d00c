/*
 * Fertilizer item that advances a crop two growth stages on the server. It checks LivingTools
 * access and any active beacon claim at the clicked block first.
 */
package dev.braritec.rpg.mineral;

import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.industry.ui.ActionStatus;
import dev.braritec.rpg.territory.BeaconClaim;
import dev.braritec.rpg.territory.BeaconClaimService;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;

final class MineralFertilizerItem extends Item {
	MineralFertilizerItem(Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResult useOn(UseOnContext context) {
		// The client only reports success. All checks and growth happen on the server side.
		if (context.getLevel().isClientSide()) return InteractionResult.SUCCESS;
		if (!(context.getLevel() instanceof ServerLevel level) || !(context.getPlayer() instanceof ServerPlayer player))
			return InteractionResult.PASS;
		// A player without access gets an unauthorized notice and the use fails.
		if (!LivingTools.access(player, context.getClickedPos(), true)) {
			ActionStatus.of(ActionStatus.Category.UNAUTHORIZED, "permission")
					.notice(player, "mineral");
			return InteractionResult.FAIL;
		}
		BeaconClaim claim = BeaconClaimService.activeClaim(level, context.getClickedPos());
		// An active claim that does not authorize the player fails silently, with no notice.
		if (claim != null && !claim.isAuthorized(player.getUUID())) return InteractionResult.FAIL;
		BlockState state = level.getBlockState(context.getClickedPos());
		// Non-crops and fully grown crops pass, so the item is not consumed.
		if (!(state.getBlock() instanceof CropBlock crop) || crop.isMaxAge(state)) return InteractionResult.PASS;
		// Growth is capped at the maximum age. For example, age 6 of 7 becomes 7.
		int next = Math.min(crop.getMaxAge(), crop.getAge(state) + 2);
		// UPDATE_ALL updates neighbours and sends the change to clients. If the state is not set, the
		// item is kept.
		if (!level.setBlock(context.getClickedPos(), crop.getStateForAge(next), Block.UPDATE_ALL))
			return InteractionResult.FAIL;
		// One item is used only after growth succeeded, and never in creative mode.
		if (!player.isCreative()) context.getItemInHand().shrink(1);
		return InteractionResult.SUCCESS_SERVER;
	}
}
