/*
 * Applies a silver coating from the hand holding this item to the stack in the other hand, setting
 * that stack's silver charges to 32 through MineralItemData. The target must be a weapon, arrow,
 * bow, crossbow or resonance weapon. Otherwise the player gets a message and no coating is used.
 */
package dev.braritec.rpg.mineral;

import dev.braritec.rpg.resonance.ResonanceWeapon;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

final class SilverCoatingItem extends Item {
	static final int CHARGES = 32;

	SilverCoatingItem(Properties properties) {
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
		// The target is always the opposite hand: coating held in the main hand coats the off-hand
		// item, and the reverse.
		InteractionHand targetHand = hand == InteractionHand.MAIN_HAND
			? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
		ItemStack target = player.getItemInHand(targetHand);
		if (!eligible(target)) {
			serverPlayer.sendSystemMessage(
				Component.translatable("mineral.braritec_rpg.silver_coating.invalid"), true
			);
			return InteractionResult.FAIL;
		}
		// The count is set rather than added, so coating an item that still has charges resets it
		// to 32.
		MineralItemData.setSilverCharges(target, CHARGES);
		if (!player.isCreative()) {
			player.getItemInHand(hand).shrink(1);
		}
		serverPlayer.sendSystemMessage(
			Component.translatable("mineral.braritec_rpg.silver_coating.applied", CHARGES), true
		);
		return InteractionResult.SUCCESS_SERVER;
	}

	private static boolean eligible(ItemStack stack) {
		// An empty hand is never eligible, whatever the tags say.
		return !stack.isEmpty() && (stack.is(ItemTags.WEAPON_ENCHANTABLE)
			|| stack.is(ItemTags.ARROWS)
			|| stack.is(ItemTags.BOW_ENCHANTABLE)
			|| stack.is(ItemTags.CROSSBOW_ENCHANTABLE)
			|| stack.getItem() instanceof ResonanceWeapon);
	}
}
