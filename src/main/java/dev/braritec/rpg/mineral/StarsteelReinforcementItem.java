/*
 * Starsteel reinforcement. At a smithing table it reinforces a damageable or equippable item
 * (StarsteelSmithingRecipe). Used in one hand it does the same to the single item held in the
 * other hand, with the same rules: the item must be eligible, not stacked and not yet reinforced,
 * and one reinforcement is spent unless the player is in creative.
 */
package dev.braritec.rpg.mineral;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

final class StarsteelReinforcementItem extends Item {
	StarsteelReinforcementItem(Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		if (level.isClientSide()) {
			return InteractionResult.SUCCESS;
		}
		if (!(player instanceof ServerPlayer serverPlayer)) {
			return InteractionResult.PASS;
		}
		InteractionHand targetHand = hand == InteractionHand.MAIN_HAND
			? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
		ItemStack target = player.getItemInHand(targetHand);
		// The smithing table makes one reinforced copy, so only a single item is accepted here.
		if (!StarsteelSmithingRecipe.eligible(target) || target.getCount() != 1) {
			serverPlayer.sendSystemMessage(
				Component.translatable("mineral.braritec_rpg.starsteel_reinforcement.invalid"), true
			);
			return InteractionResult.FAIL;
		}
		if (MineralItemData.reinforced(target)) {
			serverPlayer.sendSystemMessage(
				Component.translatable("mineral.braritec_rpg.starsteel_reinforcement.already"), true
			);
			return InteractionResult.FAIL;
		}
		player.setItemInHand(targetHand, StarsteelSmithingRecipe.reinforcedCopy(target));
		if (!player.isCreative()) {
			player.getItemInHand(hand).shrink(1);
		}
		serverPlayer.sendSystemMessage(
			Component.translatable("mineral.braritec_rpg.starsteel_reinforcement.applied",
				target.getHoverName()), true
		);
		return InteractionResult.SUCCESS_SERVER;
	}
}
