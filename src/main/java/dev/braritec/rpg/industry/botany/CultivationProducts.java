/*
 * Creates and recognizes two compost variants, each a bone meal stack carrying a kind number in
 * custom data plus a translated name, lore and a dye item model.
 */
package dev.braritec.rpg.industry.botany;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

public final class CultivationProducts {
	public static Component text(String key, Object... args) {
		return Component.translatable("cultivation.braritec_rpg." + key, args);
	}

	/**
	 * Returns the kind only for bone meal whose tag holds 0 or 1. A missing tag, another item or
	 * another number yields -1.
	 */
	public static int kind(ItemStack s) {
		int n = s.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
				.copyTag().getIntOr("forest_compost_kind", -1);
		return s.is(Items.BONE_MEAL) && n >= 0 && n <= 1 ? n : -1;
	}

	/**
	 * Only kinds 0 and 1 are accepted. Kind 0 gets the brown dye model and kind 1 the green dye
	 * model, while the item stays bone meal so kind can recognize it.
	 */
	public static ItemStack compost(int kind) {
		if (kind < 0 || kind > 1) {
			throw new IllegalArgumentException("compost kind");
		}
		ItemStack s = new ItemStack(Items.BONE_MEAL);
		CustomData.update(DataComponents.CUSTOM_DATA, s,
				t -> t.putInt("forest_compost_kind", kind));
		s.set(DataComponents.CUSTOM_NAME, text("compost." + kind));
		s.set(DataComponents.LORE, new ItemLore(List.of(
				text("use." + kind), text("limits"))));
		s.set(DataComponents.ITEM_MODEL, Identifier.withDefaultNamespace(
				kind == 0 ? "brown_dye" : "green_dye"));
		return s;
	}

	private CultivationProducts() {
	}
}
