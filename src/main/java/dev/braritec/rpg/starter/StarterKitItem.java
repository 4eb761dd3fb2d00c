/*
 * Lists every item a starter kit may contain, with its category, copper flag, allowed stack size
 * range and the enchantments it may carry. StarterKitEntry validates against these ranges and
 * lists, and the generator's enchantment tables pick only from them. Removing an enchantment here
 * that the generator can still roll makes kit generation throw.
 */
package dev.braritec.rpg.starter;

import java.util.List;

public enum StarterKitItem {
	/**
	 * Spyglass and food pass no enchantments, so supports is false for every enchantment and they
	 * can only be plain entries.
	 */
	SPYGLASS(Category.SPYGLASS, false, 1, 1),
	WOODEN_SWORD(Category.WEAPON, false, 1, 1, Enchantment.SMITE, Enchantment.BANE_OF_ARTHROPODS,
		Enchantment.KNOCKBACK, Enchantment.UNBREAKING, Enchantment.SHARPNESS),
	COPPER_SWORD(Category.WEAPON, true, 1, 1, Enchantment.SMITE, Enchantment.BANE_OF_ARTHROPODS,
		Enchantment.KNOCKBACK, Enchantment.UNBREAKING, Enchantment.SHARPNESS),
	WOODEN_SPEAR(Category.WEAPON, false, 1, 1, Enchantment.SMITE, Enchantment.BANE_OF_ARTHROPODS,
		Enchantment.KNOCKBACK, Enchantment.UNBREAKING, Enchantment.SHARPNESS),
	COPPER_SPEAR(Category.WEAPON, true, 1, 1, Enchantment.SMITE, Enchantment.BANE_OF_ARTHROPODS,
		Enchantment.KNOCKBACK, Enchantment.UNBREAKING, Enchantment.SHARPNESS),
	WOODEN_PICKAXE(Category.TOOL, false, 1, 1, Enchantment.EFFICIENCY, Enchantment.UNBREAKING),
	WOODEN_AXE(Category.TOOL, false, 1, 1, Enchantment.EFFICIENCY, Enchantment.UNBREAKING),
	WOODEN_SHOVEL(Category.TOOL, false, 1, 1, Enchantment.EFFICIENCY, Enchantment.UNBREAKING),
	WOODEN_HOE(Category.TOOL, false, 1, 1, Enchantment.EFFICIENCY, Enchantment.UNBREAKING),
	COPPER_PICKAXE(Category.TOOL, true, 1, 1, Enchantment.EFFICIENCY, Enchantment.UNBREAKING),
	COPPER_AXE(Category.TOOL, true, 1, 1, Enchantment.EFFICIENCY, Enchantment.UNBREAKING),
	COPPER_SHOVEL(Category.TOOL, true, 1, 1, Enchantment.EFFICIENCY, Enchantment.UNBREAKING),
	COPPER_HOE(Category.TOOL, true, 1, 1, Enchantment.EFFICIENCY, Enchantment.UNBREAKING),
	LEATHER_HELMET(Category.ARMOR, false, 1, 1, Enchantment.PROJECTILE_PROTECTION, Enchantment.FIRE_PROTECTION,
		Enchantment.BLAST_PROTECTION, Enchantment.UNBREAKING, Enchantment.PROTECTION),
	LEATHER_CHESTPLATE(Category.ARMOR, false, 1, 1, Enchantment.PROJECTILE_PROTECTION, Enchantment.FIRE_PROTECTION,
		Enchantment.BLAST_PROTECTION, Enchantment.UNBREAKING, Enchantment.PROTECTION),
	LEATHER_LEGGINGS(Category.ARMOR, false, 1, 1, Enchantment.PROJECTILE_PROTECTION, Enchantment.FIRE_PROTECTION,
		Enchantment.BLAST_PROTECTION, Enchantment.UNBREAKING, Enchantment.PROTECTION),
	/**
	 * Only boots list feather falling, matching the boot-only table in the generator.
	 */
	LEATHER_BOOTS(Category.ARMOR, false, 1, 1, Enchantment.FEATHER_FALLING, Enchantment.PROJECTILE_PROTECTION,
		Enchantment.FIRE_PROTECTION, Enchantment.BLAST_PROTECTION, Enchantment.UNBREAKING, Enchantment.PROTECTION),
	COPPER_HELMET(Category.ARMOR, true, 1, 1, Enchantment.PROJECTILE_PROTECTION, Enchantment.FIRE_PROTECTION,
		Enchantment.BLAST_PROTECTION, Enchantment.UNBREAKING, Enchantment.PROTECTION),
	COPPER_CHESTPLATE(Category.ARMOR, true, 1, 1, Enchantment.PROJECTILE_PROTECTION, Enchantment.FIRE_PROTECTION,
		Enchantment.BLAST_PROTECTION, Enchantment.UNBREAKING, Enchantment.PROTECTION),
	COPPER_LEGGINGS(Category.ARMOR, true, 1, 1, Enchantment.PROJECTILE_PROTECTION, Enchantment.FIRE_PROTECTION,
		Enchantment.BLAST_PROTECTION, Enchantment.UNBREAKING, Enchantment.PROTECTION),
	COPPER_BOOTS(Category.ARMOR, true, 1, 1, Enchantment.FEATHER_FALLING, Enchantment.PROJECTILE_PROTECTION,
		Enchantment.FIRE_PROTECTION, Enchantment.BLAST_PROTECTION, Enchantment.UNBREAKING, Enchantment.PROTECTION),
	/**
	 * Food count ranges are inclusive, and the generator draws uniformly within them, for example
	 * dried kelp 3 to 7.
	 */
	BEETROOT(Category.FOOD, false, 2, 5),
	DRIED_KELP(Category.FOOD, false, 3, 7),
	MELON_SLICE(Category.FOOD, false, 2, 4),
	GLOW_BERRIES(Category.FOOD, false, 2, 4);

	private final Category category;
	private final boolean copper;
	private final int minimumCount;
	private final int maximumCount;
	/**
	 * List.of makes an immutable copy, so it can be handed out directly; List.of also throws on a
	 * null element.
	 */
	private final List<Enchantment> enchantments;

	/**
	 * Count ranges are not checked here. A minimum above the maximum would make every entry for
	 * the item fail and the generator's bounded nextInt throw.
	 */
	StarterKitItem(
		Category category,
		boolean copper,
		int minimumCount,
		int maximumCount,
		Enchantment... enchantments
	) {
		this.category = category;
		this.copper = copper;
		this.minimumCount = minimumCount;
		this.maximumCount = maximumCount;
		this.enchantments = List.of(enchantments);
	}

	public Category category() {
		return category;
	}

	public boolean copper() {
		return copper;
	}

	public int minimumCount() {
		return minimumCount;
	}

	public int maximumCount() {
		return maximumCount;
	}

	/**
	 * A linear scan over at most six values.
	 */
	public boolean supports(Enchantment enchantment) {
		return enchantments.contains(enchantment);
	}

	/**
	 * Returns the same immutable list, so callers cannot change what supports checks.
	 */
	public List<Enchantment> supportedEnchantments() {
		return enchantments;
	}

	/**
	 * Plans hold at most one entry per category and always the FOOD one.
	 */
	public enum Category {
		SPYGLASS,
		WEAPON,
		TOOL,
		ARMOR,
		FOOD
	}

	/**
	 * Enchantment names local to the mod. Declaration order does not matter to supports, which
	 * compares by equality.
	 */
	public enum Enchantment {
		SHARPNESS,
		SMITE,
		BANE_OF_ARTHROPODS,
		KNOCKBACK,
		EFFICIENCY,
		PROTECTION,
		PROJECTILE_PROTECTION,
		FIRE_PROTECTION,
		BLAST_PROTECTION,
		FEATHER_FALLING,
		UNBREAKING
	}
}
