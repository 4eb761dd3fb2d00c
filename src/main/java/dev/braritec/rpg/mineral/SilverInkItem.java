/*
 * Turns an enchanted book held in the other hand into a silvered reference item that carries the
 * same stored enchantments, using up one ink. The book itself stays where it is. Books with no
 * stored enchantments, or with any treasure enchantment, are refused with a message.
 */
package dev.braritec.rpg.mineral;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.EnchantmentTags;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.Level;

final class SilverInkItem extends Item {
	SilverInkItem(Properties properties) {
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
		InteractionHand sourceHand = hand == InteractionHand.MAIN_HAND
			? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
		ItemStack source = player.getItemInHand(sourceHand);
		// A missing component gives the empty set, so items without stored enchantments fall into
		// the invalid branch.
		ItemEnchantments enchantments = source.getOrDefault(
			DataComponents.STORED_ENCHANTMENTS, ItemEnchantments.EMPTY
		);
		boolean treasure = enchantments.keySet().stream()
			.anyMatch(holder -> holder.is(EnchantmentTags.TREASURE));
		// Treasure decides the message first: a book holding any treasure enchantment gets the
		// treasure text, even alongside ordinary ones.
		if (!source.is(Items.ENCHANTED_BOOK) || enchantments.isEmpty() || treasure) {
			serverPlayer.sendSystemMessage(Component.translatable(treasure
				? "mineral.braritec_rpg.silver_ink.treasure"
				: "mineral.braritec_rpg.silver_ink.invalid"), true);
			return InteractionResult.FAIL;
		}
		ItemStack reference = new ItemStack(FantasyMineralContent.SILVERED_REFERENCE);
		// The same enchantment set goes onto the new item; the source book keeps its own.
		reference.set(DataComponents.STORED_ENCHANTMENTS, enchantments);
		// When the inventory has no room, the reference is dropped at the player so it is not
		// lost.
		if (!player.getInventory().add(reference)) {
			player.drop(reference, false, Prediction.SERVER_ONLY);
		}
		if (!player.isCreative()) {
			// Only the ink in the using hand shrinks, never the book.
			player.getItemInHand(hand).shrink(1);
		}
		serverPlayer.sendSystemMessage(
			Component.translatable("mineral.braritec_rpg.silver_ink.created"), true
		);
		return InteractionResult.SUCCESS_SERVER;
	}
}
