/*
 * Prices a repair for the two catalogue tools that accept a matching material. It returns a copy
 * of the tool with restored durability and an optional new name, plus the cost from
 * AnvilRepairRules, or null when the inputs do not qualify.
 */
package dev.braritec.rpg.industry.utility;

import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.repair.AnvilRepairRules;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class UtilityRepair {
	public record Quote(ItemStack result, int cost) {}

	public static Quote quote(ItemStack tool, ItemStack material, String name) {
		if (tool.getCount() != 1 || !tool.isDamaged() || material.isEmpty()) return null;
		Identifier key = BuiltInRegistries.ITEM.getKey(tool.getItem());
		if (!key.getNamespace().equals("braritec_rpg")) return null;
		String ingredient = switch (key.getPath()) {
			case "ecos_mooring_needle" -> "ecos_anchor_metal";
			case "ecos_chitin_spear" -> "ecos_chitin_joint";
			default -> "";
		};
		if (ingredient.isEmpty() || !material.is(BuiltInRegistries.ITEM.getValue(IndustryCatalog.id(ingredient)))) return null;
		ItemStack result = tool.copy();
		// Each repair restores a quarter of the durability, at least one point
		int restored = Math.min(tool.getDamageValue(), Math.max(1, tool.getMaxDamage() / 4));
		result.setDamageValue(tool.getDamageValue() - restored);
		// A name is applied only if it is non-blank and differs from the current display name, and
		// that choice also feeds the cost.
		boolean rename = name != null && !name.isBlank() && !name.equals(tool.getHoverName().getString());
		if (rename) result.set(DataComponents.CUSTOM_NAME, Component.literal(name));
		// Enchantment weight is the sum of all enchantment levels on the tool.
		int enchantments = tool.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).keySet().stream()
			.mapToInt(enchantment -> tool.getEnchantments().getLevel(enchantment)).sum();
		return new Quote(result, AnvilRepairRules.calculate(restored, tool.getMaxDamage(), 1, enchantments, rename).total());
	}

	private UtilityRepair() {}
}
