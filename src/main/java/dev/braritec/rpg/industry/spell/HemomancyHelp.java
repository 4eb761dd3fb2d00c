/*
 * Builds one player's carmine-seal help text from the live config: the intro, pact status while
 * credits remain, and a cost line showing stones held capped at the requirement. A
 * knowledge-readiness note and recovery advice follow. A missing or disabled config yields only
 * the intro and the paused line.
 */
package dev.braritec.rpg.industry.spell;

import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.profession.ProfessionQuality;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class HemomancyHelp {
	public static Component document(ServerPlayer player) {
		MutableComponent body = Hemomancy.text("help_intro");
		HemomancyConfig settings = HemomancyConfig.get(player.level().getServer()).orElse(null);
		if (settings == null || !settings.enabled()) return body.append("\n\n").append(Hemomancy.text("paused"));
		if (Hemomancy.remaining(player) > 0)
			body.append("\n").append(Hemomancy.text("pact_status", Hemomancy.remaining(player),
					Hemomancy.remainingTicks(player) / 20D));
		int stones = 0;
		// Counts stones only in the 36 main inventory slots that LivingTools allows and that
		// qualify as ordinary commission items; e.g. holding 3 when 1 is needed shows 1 of 1.
		for (int slot = 0; slot < 36; slot++) {
			ItemStack stack = player.getInventory().getItem(slot);
			if (LivingTools.inventoryAccess(player, slot)
					&& ProfessionQuality.ordinaryCommissionItem(stack, ScrollInscription.stone()))
				stones += stack.getCount();
		}
		return body.append("\n\n").append(Hemomancy.text("help_cost", settings.health(), settings.healthFloor(),
				Math.min(stones, settings.stones()), settings.stones(), settings.credits(),
				settings.duration() / 20D, settings.cooldown() / 20D))
				.append("\n\n").append(Hemomancy.text(SpellForgeMenu.knowledge(player) >= 3
						? "help_ready" : "knowledge"))
				.append("\n\n").append(Hemomancy.text("help_recovery"));
	}

	private HemomancyHelp() {
	}
}
