/*
 * Registers Bedrock custom item definitions with Geyser. Every work rune kind and every combat
 * rune kind becomes a variant of the enchanted book. Each master preparation kind marked as an
 * arrow becomes a variant of the tipped arrow. The public register returns how many definitions it
 * registered.
 */
package dev.braritec.rpg.bedrock;

import dev.braritec.rpg.industry.mastery.CombatRunes;
import dev.braritec.rpg.industry.mastery.MasterPreparations;
import dev.braritec.rpg.industry.mastery.WorkRunes;

import org.geysermc.geyser.api.event.lifecycle.GeyserDefineCustomItemsEvent;
import org.geysermc.geyser.api.item.custom.v2.CustomItemBedrockOptions;
import org.geysermc.geyser.api.item.custom.v2.CustomItemDefinition;
import org.geysermc.geyser.api.util.Identifier;

final class GeyserRunicItems {
	/**
	 * count goes up once for each definition registered, so kinds that are not arrows add nothing.
	 */
	static int register(GeyserDefineCustomItemsEvent event) {
		int count = 0;
		for (WorkRunes.Kind rune : WorkRunes.Kind.values()) {
			register(event, "minecraft:enchanted_book", "rune_book_" + rune.id, rune.id);
			count++;
		}
		for (CombatRunes.Kind rune : CombatRunes.Kind.values()) {
			register(event, "minecraft:enchanted_book", "rune_book_" + rune.id, rune.id);
			count++;
		}
		for (MasterPreparations.Kind kind : MasterPreparations.Kind.values()) {
			if (kind.arrow) {
				register(event, "minecraft:tipped_arrow", "master_" + kind.id + "_arrow", kind.id);
				count++;
			}
		}
		return count;
	}

	private static void register(GeyserDefineCustomItemsEvent event,
			String nativeItem,
			String model,
			String label) {
		// The model name is used for both identifiers in the braritec_rpg namespace, and for the
		// icon with an underscore prefix. The raw kind id is the display name, and the item can be
		// held in the offhand.
		event.register(
				Identifier.of(nativeItem),
				CustomItemDefinition.builder(
						Identifier.of("braritec_rpg:" + model),
						Identifier.of("braritec_rpg:" + model))
						.displayName(label)
						.bedrockOptions(CustomItemBedrockOptions.builder()
								.allowOffhand(true)
								.icon("braritec_rpg_" + model))
						.build());
	}

	private GeyserRunicItems() {
	}
}
