/*
 * Maps each bench material to the bench it upgrades from and the material and component the
 * upgrade names. It also lists which earlier benches are accepted in place of that previous bench.
 * The upgrade table is a fixed, immutable map, and predecessors widens three materials and
 * otherwise falls back to the table.
 */
package dev.braritec.rpg.industry;

import java.util.List;
import java.util.Map;

/** The upgrade step that produces each material crafting bench. */
public final class BenchProgression {
	/**
	 * The three string fields hold registry ids in namespace:path form, which BenchRules parses
	 * with Identifier.parse.
	 */
	public record Upgrade(String previous, String material, String component, boolean optional) {
	}

	public static final Map<String, Upgrade> UPGRADES = Map.of(
			"copper", new Upgrade("minecraft:crafting_table", "minecraft:copper_ingot", "minecraft:lever", true),
			"bronze", new Upgrade("braritec_rpg:copper_crafting_table", "braritec_rpg:bronze_ingot", "minecraft:brick", true),
			"iron", new Upgrade("minecraft:crafting_table", "minecraft:iron_ingot", "minecraft:smooth_stone", false),
			"steel", new Upgrade("braritec_rpg:iron_crafting_table", "braritec_rpg:steel_ingot", "minecraft:blast_furnace", true),
			"diamond", new Upgrade("braritec_rpg:iron_crafting_table", "minecraft:diamond", "minecraft:amethyst_shard", false),
			"obsidian", new Upgrade("braritec_rpg:diamond_crafting_table", "minecraft:obsidian", "minecraft:ender_pearl", true),
			"netherite", new Upgrade("braritec_rpg:diamond_crafting_table", "minecraft:netherite_ingot", "minecraft:blaze_rod", false));

	/**
	 * For "iron", the plain, copper and bronze benches all qualify. Any other material must be a
	 * key of UPGRADES, or get returns null and previous() throws.
	 */
	public static List<String> predecessors(String material) {
		return switch (material) {
			case "netherite" -> List.of("braritec_rpg:diamond_crafting_table", "braritec_rpg:obsidian_crafting_table");
			case "diamond" -> List.of("braritec_rpg:iron_crafting_table", "braritec_rpg:steel_crafting_table");
			case "iron" -> List.of("minecraft:crafting_table", "braritec_rpg:copper_crafting_table",
					"braritec_rpg:bronze_crafting_table");
			default -> List.of(UPGRADES.get(material).previous());
		};
	}

	private BenchProgression() {
	}
}
