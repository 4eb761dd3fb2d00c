/*
 * Builds the catapult guide for a player from the current settings, converting tick values to
 * seconds and counting the ammunition the player could deposit. When the settings are paused it
 * returns only the intro and a paused notice.
 */
package dev.braritec.rpg.industry.siege.catapult;

import dev.braritec.rpg.industry.living.LivingTools;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

/** Builds the catapult guide from the live settings. */
public final class CatapultHelp {
	public static Component document(ServerPlayer player) {
		MutableComponent document = CatapultRuntime.text("guide_intro");
		CatapultConfig config = CatapultRuntime.config(player.level());
		if (config == null) return document.append("\n\n").append(CatapultRuntime.text("settings_paused"));
		// Sums counts over the 36 main slots the player may access that hold accepted ammunition,
		// the same slots transfers may use.
		int available = 0;
		for (int slot = 0; slot < 36; slot++) if (LivingTools.inventoryAccess(player, slot)
				&& CatapultAmmunition.accepts(player.getInventory().getItem(slot)))
			available += player.getInventory().getItem(slot).getCount();
		// Ticks are divided by 20.0 for seconds, e.g. stepTicks 30 shows as 1.5.
		return document.append("\n\n").append(CatapultRuntime.text("guide_recipe")).append("\n\n")
				.append(CatapultRuntime.text("guide_work", config.windingSteps(), config.stepTicks() / 20.0,
					config.driveCost(), config.recoveryTicks() / 20.0)).append("\n")
				.append(CatapultRuntime.text("guide_stock", available, config.foodReserve())).append("\n\n")
				.append(CatapultRuntime.text("guide_payload")).append("\n\n")
				.append(CatapultRuntime.text("guide_colony", config.foodReserve())).append("\n\n")
				.append(CatapultRuntime.text("guide_support", config.minimumRange(), config.range(),
					config.splashRadius(), config.supportCooldownTicks() / 20.0)).append("\n\n")
				.append(CatapultRuntime.text("guide_cancel"));
	}

	private CatapultHelp() {}
}
