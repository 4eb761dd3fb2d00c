/*
 * Turns a world seed and a player UUID into a reproducible starter kit. seedFor mixes them into
 * one root seed. generate then seeds a separate random stream per category from that root and a
 * fixed domain constant, and rolls whether each optional category appears, which item it gets and
 * whether that item is enchanted; it always adds one food stack. Because each category owns its
 * stream, changing the draws in one category leaves the others unchanged for the same seed, but
 * reordering the draws within a category changes its results.
 */
package dev.braritec.rpg.starter;

import java.util.ArrayList;
import java.util.SplittableRandom;
import java.util.UUID;

public final class StarterKitGenerator {
	/**
	 * Chances are out of 10,000, so 1_500 is 15% and 4_000 is 40%.
	 */
	public static final int CHANCE_SCALE = 10_000;
	public static final int SPYGLASS_CHANCE = 1_500;
	public static final int WEAPON_CHANCE = 4_000;
	public static final int TOOL_CHANCE = 4_500;
	public static final int ARMOR_CHANCE = 3_900;
	/**
	 * Copper shares are tested only after a category passes: 20% for weapons and tools, 8% for
	 * armor. Enchantments hit 10% of rolled items, and 10% of those get level 2.
	 */
	public static final int COPPER_EQUIPMENT_SHARE = 2_000;
	public static final int COPPER_ARMOR_SHARE = 800;
	public static final int ENCHANTMENT_CHANCE = 1_000;
	public static final int LEVEL_TWO_SHARE = 1_000;

	private static final long ROOT_SALT = 0x5354_4152_5445_5231L;
	private static final long SPYGLASS_DOMAIN = 6003396466041770835L;
	private static final long WEAPON_DOMAIN = 6288504267876479025L;
	private static final long TOOL_DOMAIN = 6075161610990661681L;
	private static final long ARMOR_DOMAIN = 4706909563632234545L;
	private static final long FOOD_DOMAIN = 5066355260099932209L;

	private StarterKitGenerator() {
	}

	public static StarterKitPlan generate(long rootSeed) {
		// Capacity matches the five categories, the most a plan can hold.
		var entries = new ArrayList<StarterKitEntry>(StarterKitItem.Category.values().length);
		var spyglass = random(rootSeed, SPYGLASS_DOMAIN);
		if (passes(spyglass, SPYGLASS_CHANCE)) {
			entries.add(StarterKitEntry.plain(StarterKitItem.SPYGLASS, 1));
		}

		var weapon = random(rootSeed, WEAPON_DOMAIN);
		if (passes(weapon, WEAPON_CHANCE)) {
			boolean copper = passes(weapon, COPPER_EQUIPMENT_SHARE);
			// Rolls 70 to 99 give a spear, so 30% of weapons are spears.
			boolean spear = weapon.nextInt(100) >= 70;
			StarterKitItem item = weapon(copper, spear);
			entries.add(maybeEnchant(StarterKitEntry.plain(item, 1), weapon));
		}

		var tool = random(rootSeed, TOOL_DOMAIN);
		if (passes(tool, TOOL_CHANCE)) {
			boolean copper = passes(tool, COPPER_EQUIPMENT_SHARE);
			int type = tool.nextInt(100);
			StarterKitItem item = tool(copper, type);
			entries.add(maybeEnchant(StarterKitEntry.plain(item, 1), tool));
		}

		var armor = random(rootSeed, ARMOR_DOMAIN);
		if (passes(armor, ARMOR_CHANCE)) {
			boolean copper = passes(armor, COPPER_ARMOR_SHARE);
			int slot = armor.nextInt(100);
			StarterKitItem item = armor(copper, slot);
			entries.add(maybeEnchant(StarterKitEntry.plain(item, 1), armor));
		}

		var food = random(rootSeed, FOOD_DOMAIN);
		StarterKitItem foodItem = food(food.nextInt(100));
		// The upper bound is exclusive, hence the +1, so beetroot draws 2 to 5.
		int foodCount = food.nextInt(foodItem.minimumCount(), foodItem.maximumCount() + 1);
		entries.add(StarterKitEntry.plain(foodItem, foodCount));
		return new StarterKitPlan(entries);
	}

	/**
	 * The same world seed and UUID always give the same root. Both UUID halves are rotated by
	 * different amounts before the XOR, so equal halves do not simply cancel.
	 */
	public static long seedFor(long worldSeed, UUID playerId) {
		if (playerId == null) {
			throw new IllegalArgumentException("Player UUID cannot be null");
		}
		return mix64(worldSeed
			^ Long.rotateLeft(playerId.getMostSignificantBits(), 17)
			^ Long.rotateRight(playerId.getLeastSignificantBits(), 11)
			^ ROOT_SALT);
	}

	/**
	 * Draws from the same stream after the item choice. The roll picks an enchantment valid for
	 * the item's category, so the entry constructor accepts it.
	 */
	private static StarterKitEntry maybeEnchant(StarterKitEntry entry, SplittableRandom random) {
		if (!passes(random, ENCHANTMENT_CHANCE)) {
			return entry;
		}
		var selected = enchantment(entry.item(), random.nextInt(100));
		int level = passes(random, LEVEL_TWO_SHARE) ? 2 : 1;
		return entry.enchanted(selected, level);
	}

	private static StarterKitItem weapon(boolean copper, boolean spear) {
		if (spear) {
			return copper ? StarterKitItem.COPPER_SPEAR : StarterKitItem.WOODEN_SPEAR;
		}
		return copper ? StarterKitItem.COPPER_SWORD : StarterKitItem.WOODEN_SWORD;
	}

	/**
	 * Roll ranges are hoe 0-34 (35%), shovel 35-64, axe 65-84 and pickaxe 85-99 (15%).
	 */
	private static StarterKitItem tool(boolean copper, int roll) {
		if (roll < 35) {
			return copper ? StarterKitItem.COPPER_HOE : StarterKitItem.WOODEN_HOE;
		}
		if (roll < 65) {
			return copper ? StarterKitItem.COPPER_SHOVEL : StarterKitItem.WOODEN_SHOVEL;
		}
		if (roll < 85) {
			return copper ? StarterKitItem.COPPER_AXE : StarterKitItem.WOODEN_AXE;
		}
		return copper ? StarterKitItem.COPPER_PICKAXE : StarterKitItem.WOODEN_PICKAXE;
	}

	/**
	 * Helmet 30%, chestplate 13%, leggings 22%, boots 35%.
	 */
	private static StarterKitItem armor(boolean copper, int roll) {
		if (roll < 30) {
			return copper ? StarterKitItem.COPPER_HELMET : StarterKitItem.LEATHER_HELMET;
		}
		if (roll < 43) {
			return copper ? StarterKitItem.COPPER_CHESTPLATE : StarterKitItem.LEATHER_CHESTPLATE;
		}
		if (roll < 65) {
			return copper ? StarterKitItem.COPPER_LEGGINGS : StarterKitItem.LEATHER_LEGGINGS;
		}
		return copper ? StarterKitItem.COPPER_BOOTS : StarterKitItem.LEATHER_BOOTS;
	}

	/**
	 * Beetroot 40%, dried kelp 30%, melon slice 20%, glow berries 10%.
	 */
	private static StarterKitItem food(int roll) {
		if (roll < 40) {
			return StarterKitItem.BEETROOT;
		}
		if (roll < 70) {
			return StarterKitItem.DRIED_KELP;
		}
		if (roll < 90) {
			return StarterKitItem.MELON_SLICE;
		}
		return StarterKitItem.GLOW_BERRIES;
	}

	/**
	 * generate never enchants spyglass or food, so only other callers reach the default branch.
	 */
	private static StarterKitItem.Enchantment enchantment(StarterKitItem item, int roll) {
		return switch (item.category()) {
			case WEAPON -> roll < 30
				? StarterKitItem.Enchantment.SMITE
				: roll < 60
					? StarterKitItem.Enchantment.BANE_OF_ARTHROPODS
					: roll < 80
						? StarterKitItem.Enchantment.KNOCKBACK
						: roll < 95
							? StarterKitItem.Enchantment.UNBREAKING
							: StarterKitItem.Enchantment.SHARPNESS;
			case TOOL -> roll < 65
				? StarterKitItem.Enchantment.EFFICIENCY
				: StarterKitItem.Enchantment.UNBREAKING;
			case ARMOR -> armorEnchantment(item, roll);
			default -> throw new IllegalArgumentException("Starter category cannot be enchanted");
		};
	}

	private static StarterKitItem.Enchantment armorEnchantment(StarterKitItem item, int roll) {
		// Boots get feather falling on rolls below 25, which narrows the other ranges. Other armor
		// splits 30/25/25/15/5.
		boolean boots = item == StarterKitItem.LEATHER_BOOTS || item == StarterKitItem.COPPER_BOOTS;
		if (boots) {
			if (roll < 25) {
				return StarterKitItem.Enchantment.FEATHER_FALLING;
			}
			if (roll < 47) {
				return StarterKitItem.Enchantment.PROJECTILE_PROTECTION;
			}
			if (roll < 67) {
				return StarterKitItem.Enchantment.FIRE_PROTECTION;
			}
			if (roll < 87) {
				return StarterKitItem.Enchantment.BLAST_PROTECTION;
			}
			if (roll < 95) {
				return StarterKitItem.Enchantment.UNBREAKING;
			}
			return StarterKitItem.Enchantment.PROTECTION;
		}
		if (roll < 30) {
			return StarterKitItem.Enchantment.PROJECTILE_PROTECTION;
		}
		if (roll < 55) {
			return StarterKitItem.Enchantment.FIRE_PROTECTION;
		}
		if (roll < 80) {
			return StarterKitItem.Enchantment.BLAST_PROTECTION;
		}
		if (roll < 95) {
			return StarterKitItem.Enchantment.UNBREAKING;
		}
		return StarterKitItem.Enchantment.PROTECTION;
	}

	private static boolean passes(SplittableRandom random, int chance) {
		return random.nextInt(CHANCE_SCALE) < chance;
	}

	/**
	 * Mixing the root XOR the domain gives each category an unrelated seed, even though all share
	 * one root.
	 */
	private static SplittableRandom random(long rootSeed, long domain) {
		return new SplittableRandom(mix64(rootSeed ^ domain));
	}

	// SplitMix64 finalizer.
	private static long mix64(long value) {
		value = (value ^ (value >>> 30)) * 0xbf58_476d_1ce4_e5b9L;
		value = (value ^ (value >>> 27)) * 0x94d0_49bb_1331_11ebL;
		return value ^ (value >>> 31);
	}
}
