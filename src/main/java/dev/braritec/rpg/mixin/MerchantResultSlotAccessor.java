/*
 * Exposes the private merchant container, player and merchant fields of a MerchantResultSlot, so
 * code outside the slot can inspect a trade being taken.
 */
package dev.braritec.rpg.mixin;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MerchantContainer;
import net.minecraft.world.inventory.MerchantResultSlot;
import net.minecraft.world.item.trading.Merchant;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the container, player and merchant behind a merchant result slot. */
@Mixin(MerchantResultSlot.class)
public interface MerchantResultSlotAccessor {
	@Accessor("slots")
	MerchantContainer braritec$getMerchantSlots();

	@Accessor("player")
	Player braritec$getMerchantPlayer();

	@Accessor("merchant")
	Merchant braritec$getMerchant();
}
