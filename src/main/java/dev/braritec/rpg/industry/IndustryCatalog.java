/*
 * Holds the fixed lists of crafting benches and spawner cages, and derives ids, entity ids, recipe
 * parts, item lore and bench tiers from them. Cages ask SpawnerProgression for their station
 * number. That number picks the cage's frame and core and, through properties, the bench named in
 * the lore. tier and isTable turn a placed block back into a bench tier by matching its registry
 * path against the bench ids.
 */
package dev.braritec.rpg.industry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Catalogue of the crafting bench branches and the spawner cages.
 */
public final class IndustryCatalog {
	/**
	 * tier runs from 1 to 7 in list order, so a bench's index in BENCHES is its tier minus one,
	 * which properties relies on.
	 */
	public record Bench(String material, String block, int tier) {
		public String id() {
			return material + "_crafting_table";
		}
	}

	public record Cage(String mob, String corner, String edge, boolean rare) {
		/**
		 * For example, mob magma_cube gives item id spawner_magma_cube, which properties
		 * recognises by its spawner_ prefix.
		 */
		public String id() { return "spawner_" + mob; }

		/**
		 * Only mob names starting with void_ take the mod namespace: void_smith gives
		 * braritec_rpg:void_smith, while cow gives minecraft:cow.
		 */
		public String entity() { return (mob.startsWith("void_") ? "braritec_rpg:" : "minecraft:") + mob; }

		public int station() { return SpawnerProgression.get(mob).station(); }

		// Station-2 cages use a copper frame and an emerald core; the others use
		// their corner block and a zombie spawner core, except the zombie cage.
		public String frame() { return station() == 2 ? "minecraft:copper_block" : corner; }

		public String core() {
			return station() == 2 || mob.equals("zombie")
					? "minecraft:emerald_block"
					: "braritec_rpg:spawner_zombie";
		}
	}

	public static final List<Bench> BENCHES = List.of(
			new Bench("copper", "minecraft:copper_block", 1),
			new Bench("bronze", "braritec_rpg:bronze_block", 2),
			new Bench("iron", "minecraft:iron_block", 3),
			new Bench("steel", "braritec_rpg:steel_block", 4),
			new Bench("diamond", "minecraft:diamond_block", 5),
			new Bench("obsidian", "minecraft:obsidian", 6),
			new Bench("netherite", "minecraft:netherite_block", 7)
	);

	/**
	 * The corner and edge strings are block or item ids, and rare selects the slower parameters in
	 * CraftedSpawnerItem.parameters.
	 */
	public static final List<Cage> CAGES = List.of(
			new Cage("zombie", "minecraft:iron_block", "minecraft:iron_block", false),
			new Cage("skeleton", "minecraft:iron_block", "minecraft:bone_block", false),
			new Cage("spider", "minecraft:iron_block", "minecraft:cobweb", false),
			new Cage("creeper", "braritec_rpg:steel_block", "minecraft:tnt", false),
			new Cage("slime", "minecraft:iron_block", "minecraft:slime_block", false),
			new Cage("witch", "braritec_rpg:silver_block", "minecraft:crying_obsidian", false),
			new Cage("enderman", "minecraft:diamond_block", "minecraft:ender_eye", false),
			new Cage("blaze", "minecraft:gold_block", "minecraft:blaze_rod", false),
			new Cage("magma_cube", "minecraft:gold_block", "minecraft:magma_block", false),
			new Cage("wither_skeleton", "minecraft:netherite_ingot", "minecraft:wither_skeleton_skull", true),
			new Cage("ghast", "minecraft:diamond_block", "minecraft:ghast_tear", false),
			new Cage("guardian", "minecraft:diamond_block", "minecraft:sea_lantern", false),
			new Cage("shulker", "braritec_rpg:starsteel_block", "minecraft:shulker_shell", true),
			new Cage("evoker", "minecraft:netherite_block", "minecraft:totem_of_undying", true),
			new Cage("breeze", "minecraft:diamond_block", "minecraft:breeze_rod", false),
			new Cage("phantom", "braritec_rpg:steel_block", "minecraft:phantom_membrane", false),
			new Cage("drowned", "minecraft:diamond_block", "minecraft:trident", false),
			new Cage("cow", "minecraft:iron_block", "minecraft:hay_block", false),
			new Cage("pig", "minecraft:iron_block", "minecraft:golden_carrot", false),
			new Cage("chicken", "minecraft:iron_block", "minecraft:egg", false),
			new Cage("sheep", "minecraft:iron_block", "minecraft:white_wool", false),
			new Cage("rabbit", "minecraft:gold_block", "minecraft:rabbit_foot", false),
			new Cage("mooshroom", "minecraft:diamond_block", "minecraft:mycelium", false),
			new Cage("bee", "minecraft:gold_block", "minecraft:honeycomb_block", false),
			new Cage("frog", "minecraft:gold_block", "minecraft:slime_ball", false),
			new Cage("turtle", "minecraft:diamond_block", "minecraft:turtle_scute", false),
			new Cage("squid", "minecraft:iron_block", "minecraft:ink_sac", false),
			new Cage("glow_squid", "braritec_rpg:silver_block", "minecraft:glow_ink_sac", false),
			new Cage("cod", "minecraft:iron_block", "minecraft:cod_bucket", false),
			new Cage("salmon", "minecraft:iron_block", "minecraft:salmon_bucket", false),
			new Cage("pufferfish", "minecraft:gold_block", "minecraft:pufferfish_bucket", false),
			new Cage("goat", "minecraft:diamond_block", "minecraft:goat_horn", false),
			new Cage("iron_golem", "minecraft:diamond_block", "minecraft:iron_block", false),
			// The mod's own entities.
			new Cage("void_smith", "minecraft:netherite_block", "braritec_rpg:star_iron_fragment", true),
			new Cage("void_miner", "braritec_rpg:starsteel_block", "minecraft:ancient_debris", true),
			new Cage("void_alchemist", "minecraft:netherite_block", "braritec_rpg:chorus_crystal", true)
	);

	/**
	 * Every id built in this package lives in the braritec_rpg namespace.
	 */
	public static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("braritec_rpg", path);
	}

	/**
	 * Item properties, with lore for benches and spawner cages.
	 */
	public static Item.Properties properties(String id) {
		// The item key is registered under the mod namespace from the same plain id that the lore
		// lookups below match on.
		var props = new Item.Properties()
				.setId(ResourceKey.create(Registries.ITEM, id(id)));

		final var lines = new ArrayList<Component>();

		// A bench id gets an upgrade-station line plus a line for its material branch.
		for (final var bench : BENCHES) {
			if (bench.id().equals(id)) {
				lines.add(Component.translatable("industry.braritec_rpg.upgrade_station"));
				lines.add(Component.translatable(
						"industry.braritec_rpg.branch." + bench.material()
				));
			}
		}

		if (id.startsWith("spawner_")) {
			// An id with the spawner_ prefix but no matching cage makes orElseThrow throw
			// NoSuchElementException.
			final var cage = CAGES.stream()
					.filter(cg -> cg.id().equals(id))
					.findFirst()
					.orElseThrow();

			// Station N names BENCHES[N - 1], so a station-2 cage names bronze_crafting_table.
			lines.add(Component.translatable(
					"industry.braritec_rpg.requires",
					Component.translatable(
							"block.braritec_rpg." + BENCHES.get(cage.station() - 1).id()
					)
			));
			lines.add(Component.translatable("industry.braritec_rpg.cage"));
			final var cost = SpawnerProgression.get(cage.mob()).energyPerBirth();
			// A zero cost shows the fuel-free line; otherwise the hint gets 4 / cost as an
			// integer, so a cost of 2 shows 2 and a cost of 3 shows 1.
			lines.add(cost == 0
					? Component.translatable("industry.braritec_rpg.fuel_free")
					: Component.translatable(
							"industry.braritec_rpg.fuel_hint",
							4 / cost
					));
			lines.add(Component.translatable("industry.braritec_rpg.break"));
		}

		// Ids with no lore lines keep plain properties without a LORE component.
		return lines.isEmpty() ? props : props.component(DataComponents.LORE, new ItemLore(lines));
	}

	public static Block bench(Bench bench) {
		// Benches copy the iron block's behaviour, then override strength to hardness 5 and blast
		// resistance 9.
		return new CraftingBenchBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK)
				.setId(ResourceKey.create(Registries.BLOCK, id(bench.id())))
				.strength(5, 9));
	}

	public static int tier(BlockState state) {
		final var key = BuiltInRegistries.BLOCK.getKey(state.getBlock());

		// Blocks outside the mod namespace, including the vanilla crafting table, have tier 0.
		if (!key.getNamespace().equals("braritec_rpg")) {
			return 0;
		}

		// A mod block whose path is not a bench id also falls through to 0.
		return BENCHES.stream()
				.filter(bench -> bench.id().equals(key.getPath()))
				.mapToInt(Bench::tier)
				.findFirst()
				.orElse(0);
	}

	public static boolean isTable(BlockState state) {
		// True for the vanilla table or any bench, since every bench tier is at least 1.
		return state.is(Blocks.CRAFTING_TABLE) || tier(state) > 0;
	}

	private IndustryCatalog() {}
}
