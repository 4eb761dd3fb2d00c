/*
 * Extends Merchant with a hook that plays the stall's trade sound.
 */
package dev.braritec.rpg.official;

import net.minecraft.world.item.trading.Merchant;

/** Market-stall merchant that can play its trade sound. */
public interface MarketStallMerchant extends Merchant {
	void forest$playTradeSound();
}
