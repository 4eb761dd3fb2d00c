/*
 * Builds a player's freshness help text: a fixed explanation, then a paused notice when the config
 * is missing or disabled or the clock is unavailable, or else the current settings and a count of
 * fresh items carried.
 */
package dev.braritec.rpg.nutrition;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class FreshnessHelp {
	public static Component document(ServerPlayer player) {
		MutableComponent text = Component.empty().append(Component.translatable("help.braritec_rpg.freshness.details"));
		FreshnessConfig cfg = FreshnessConfig.get(player.level().getServer())
				.filter(FreshnessConfig::enabled).orElse(null);
		if (cfg == null || FreshnessClock.get(player.level().getServer()).isEmpty()) {
			return text.append("\n\n").append(Component.translatable("freshness.braritec_rpg.paused"));
		}
		int count = 0;
		for (int i = 0; i < 41; i++) {
			ItemStack stack = player.getInventory().getItem(i);
			// Whole stack sizes are added across the first 41 inventory slots.
			if (Freshness.fresh(player.level().getServer(), stack)) count += stack.getCount();
		}
		return text.append("\n\n").append(Component.translatable("freshness.braritec_rpg.current",
				cfg.lifetimeTicks() / 1200.0, cfg.coldDivisor(), cfg.provisionUnits(), count));
	}
	private FreshnessHelp() {}
}
