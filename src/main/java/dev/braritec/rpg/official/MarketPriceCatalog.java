/*
 * Computes a starting price, bundle size and category for each item the market may sell. entry
 * first filters through eligible, which requires the data allowlist, no craft-only flag and, for
 * this mod's items, no fortification station or wayplate. It then classifies the item and takes a
 * listed material price, or derives one in base from name patterns and category. Last, it bundles
 * cheap blocks and clamps the price. allows checks a proposed result stack against the same
 * eligibility and against the standard supply stack.
 */
package dev.braritec.rpg.official;

import dev.braritec.rpg.fortification.FortificationCatalog;
import dev.braritec.rpg.industry.RecipeBalance;
import dev.braritec.rpg.wayplate.WayplateColor;

import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;

/** Starting-market prices derived from each item's material and category. */
public final class MarketPriceCatalog {
	public static final int VERSION = 4;
	/**
	 * category follows category(): 0 blocks, 1 damageable items, 2 armour and shields, 3 food and
	 * plants, 4 transport and navigation names, 5 everything else.
	 */
	public record Entry(Item item, int count, int price, int category, ItemStack result) {
		/**
		 * This form produces a plain stack of the item; entry uses the full form so that potions
		 * come out as water potions.
		 */
		public Entry(Item item, int count, int price, int category) { this(item, count, price, category, new ItemStack(item, count)); }
	}

	/**
	 * Keyed by registry path without namespace. A listed path skips base entirely, and base also
	 * looks up block materials here.
	 */
	private static final Map<String, Integer> MATERIALS = Map.ofEntries(
			Map.entry("coal", 2), Map.entry("charcoal", 2), Map.entry("raw_copper", 2), Map.entry("copper_ingot", 3),
			Map.entry("raw_tin", 3), Map.entry("tin_ingot", 4), Map.entry("bronze_ingot", 8), Map.entry("raw_iron", 6),
			Map.entry("iron_ingot", 8), Map.entry("raw_gold", 6), Map.entry("gold_ingot", 8),
			Map.entry("raw_silver", 8), Map.entry("silver_ingot", 12), Map.entry("steel_ingot", 16),
			Map.entry("diamond", 48), Map.entry("obsidian_plate", 64), Map.entry("emerald", 1), Map.entry("emerald_block", 9),
			Map.entry("lapis_lazuli", 4), Map.entry("redstone", 3), Map.entry("quartz", 3),
			Map.entry("amethyst_shard", 4), Map.entry("potion", 4));

	private MarketPriceCatalog() {}

	/**
	 * Items in both namespaces must pass the allowlist and the craft-only check. Items in this
	 * mod's namespace must also have a negative FortificationCatalog.station value and must not be
	 * a wayplate.
	 */
	private static boolean eligible(Item item) {
		Identifier id = BuiltInRegistries.ITEM.getKey(item);
		String path = id.getPath();
		if (!MarketSupplyPolicy.allows(id.toString()) || RecipeBalance.craftOnly(item.getDefaultInstance())) return false;
		return !id.getNamespace().equals("braritec_rpg")
				|| FortificationCatalog.station(path) < 0 && !WayplateColor.isPlate(path);
	}

	private static ItemStack supply(Item item) {
		// Potions are supplied only as water potions; every other item uses its default stack.
		return item == Items.POTION ? PotionContents.createItemStack(item, Potions.WATER) : item.getDefaultInstance();
	}

	/**
	 * Compares item and components but not count, so a bundle of any size passes, while a potion
	 * with other contents fails.
	 */
	public static boolean allows(ItemStack result) {
		return !result.isEmpty() && eligible(result.getItem())
				&& ItemStack.isSameItemSameComponents(result, supply(result.getItem()));
	}

	public static Entry entry(Item item) {
		// Returns null for ineligible items, so callers must handle null.
		if (!eligible(item)) return null;
		String path = BuiltInRegistries.ITEM.getKey(item).getPath();
		int kind = category(item, path);
		// A listed path wins over the derived price, although base is still evaluated either way.
		int worth = MATERIALS.getOrDefault(path, base(item, path, kind));
		// Cheap stackable blocks are sold in bundles; prices above 576 round up to a multiple of nine.
		int count = 1;
		// Example: oak_log is a BlockItem (kind 0), gets 2 from base and stacks to 64, so it sells
		// 4 for 2. Dirt, also worth 2, sells 16 for 2.
		if (kind == 0 && worth == 2 && item.getDefaultInstance().getMaxStackSize() >= 16) count = (path.contains("log") || path.endsWith("_wood")) ? 4 : 16;
		// For instance, 600 becomes (608 / 9) * 9 = 603. The clamp then caps every price at 1152
		// and raises anything below 1 to 1.
		if (worth > 576) worth = ((worth + 8) / 9) * 9;
		return new Entry(item, count, Math.clamp(worth, 1, 1152), kind, supply(item).copyWithCount(count));
	}

	/**
	 * Tests run in order: a shield, although damageable, gets 2, and a sapling is placed in 3
	 * before the BlockItem test can place it in 0.
	 */
	private static int category(Item item, String path) {
		if (path.endsWith("_shield") || path.equals("shield") || path.endsWith("_helmet") || path.endsWith("_chestplate")
				|| path.endsWith("_leggings") || path.endsWith("_boots")) return 2;
		if (item.getDefaultInstance().isDamageableItem()) return 1;
		if (item.components().has(DataComponents.FOOD) || path.endsWith("_seeds") || path.endsWith("_sapling")
				|| path.endsWith("_flower") || path.equals("bone_meal")) return 3;
		if (item instanceof BlockItem) return 0;
		// Matches name fragments only, for items that are none of the earlier kinds.
		if (path.contains("minecart") || path.contains("boat") || path.contains("compass") || path.contains("bucket")
				|| path.contains("map") || path.contains("rail")) return 4;
		return 5;
	}

	/**
	 * The first matching pattern wins. iron_pickaxe, for example, reaches the iron branch and gets
	 * gear(path, 8) = 28.
	 */
	private static int base(Item item, String path, int kind) {
		// A _block path is worth nine units of its material. iron_block strips to iron, finds
		// iron_ingot at 8 and returns 72. lapis_block falls back to lapis_lazuli: 4 * 9 = 36.
		if (path.endsWith("_block")) {
			String material = path.substring(0, path.length() - 6);
			Integer unit = MATERIALS.get(material + "_ingot");
			if (unit == null) unit = MATERIALS.get(material);
			if (unit == null && material.equals("lapis")) unit = MATERIALS.get("lapis_lazuli");
			if (unit != null) return unit * 9;
		}
		// Matched as a suffix, so variants such as deepslate_silver_ore also get 32.
		if (path.endsWith("silver_ore")) return 32;
		if (path.contains("diamond")) return path.endsWith("_block") ? 432 : gear(path, 48);
		if (path.contains("obsidian")) return path.equals("obsidian") ? 16 : gear(path, 64);
		if (path.contains("steel")) return gear(path, 16);
		if (path.contains("bronze")) return gear(path, 8);
		if (path.contains("iron")) return path.endsWith("_block") ? 72 : gear(path, 8);
		if (path.contains("gold")) return path.endsWith("_block") ? 72 : gear(path, 8);
		if (path.contains("copper")) return path.endsWith("_block") ? 27 : gear(path, 3);
		if (path.contains("emerald")) return 12;
		// Reached only by paths without the metal names above, since those branches return first.
		if (path.contains("ore")) return 16;
		// Wooden and stone_ names give 2 for blocks and 4 for anything else.
		if (path.contains("wooden") || path.contains("stone_")) return kind == 0 ? 2 : 4;
		// Other blocks get 2 for wood, stone, dirt, sand or gravel names, and 8 otherwise.
		if (kind == 0) return path.contains("log") || path.contains("wood") || path.contains("planks") ? 2
				: path.contains("stone") || path.contains("dirt") || path.contains("sand") || path.contains("gravel") ? 2 : 8;
		if (kind == 3) return 4;
		if (kind == 1 || kind == 2) return 32;
		return 16;
	}

	/**
	 * Scales a material unit by piece: a diamond chestplate is 48 * 8 + 8 = 392 and a diamond
	 * sword 48 * 2 + 4 = 100. A path with none of these suffixes, such as iron_bars, gets 8 * 3 =
	 * 24.
	 */
	private static int gear(String path, int material) {
		return path.endsWith("_chestplate") ? material * 8 + 8 : path.endsWith("_leggings") ? material * 7 + 8
				: path.endsWith("_helmet") ? material * 5 + 6 : path.endsWith("_boots") ? material * 4 + 6
				: path.endsWith("_shield") ? material * 6 + 6 : path.endsWith("_pickaxe") || path.endsWith("_axe") ? material * 3 + 4
				: path.endsWith("_sword") || path.endsWith("_hoe") ? material * 2 + 4
				: path.endsWith("_shovel") || path.endsWith("_spear") ? material + 4 : material * 3;
	}
}
