/*
 * Builds the ballista guide for a player from the live settings, turning tick values into seconds
 * by dividing by 20 (stepTicks 40 shows as 2.0). When the settings are paused it returns only the
 * intro and a paused notice.
 */
package dev.braritec.rpg.industry.siege;

import dev.braritec.rpg.industry.living.LivingTools;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class BallistaHelp {
	public static Component document(ServerPlayer p) {
		MutableComponent body = BallistaRuntime.text( "guide_intro");
		BallistaConfig cfg = BallistaRuntime.config(p.level());
		if (cfg == null) return body.append("\n\n")
			.append(BallistaRuntime.text( "settings_paused"));
		// Only slots LivingTools lets the player use are counted, so the total can be lower than
		// what the inventory visibly holds.
		int bolts = 0; for (int i = 0; i < 36; i++)
			if (LivingTools.inventoryAccess(p, i) && BallistaAmmunition.accepts(p.getInventory().getItem(i)))
				bolts += p.getInventory().getItem(i).getCount();
		return body.append("\n\n").append(BallistaRuntime.text( "guide_work",
			cfg.windingSteps(), cfg.stepTicks() / 20D, cfg.driveCost(),
			cfg.recoveryTicks() / 20D)).append("\n").append(BallistaRuntime.text( "guide_bolts",
			bolts, new ItemStack((ItemLike) BuiltInRegistries.ITEM.getValue(BallistaAmmunition.KEY)).getHoverName()))
			.append("\n\n").append(BallistaRuntime.text( "guide_aim", cfg.minimumRange(),
			cfg.range(), cfg.anchorTicks() / 20D, cfg.controlImmunityTicks() / 20D))
			.append("\n\n").append(BallistaRuntime.text( "guide_rights")).append("\n")
			.append(BallistaRuntime.text( "guide_cancel"));
	}

	private BallistaHelp() { }
}
