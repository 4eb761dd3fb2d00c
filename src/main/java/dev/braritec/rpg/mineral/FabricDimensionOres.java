/*
 * Registers every catalog variant with the game: a block from DimensionOreBlocks, a block item,
 * and a placed feature in the underground ore step of Nether or End biomes. Block, item and placed
 * feature key all reuse the variant's identifier. initialize is synchronized and flag-guarded, so
 * repeated calls register nothing twice. The items it collects are appended to the natural blocks
 * creative tab afterwards.
 */
package dev.braritec.rpg.mineral;

import dev.braritec.rpg.worldgen.DimensionOrePlacementFilter;
import dev.braritec.rpg.worldgen.ProgressBiomes;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.biome.v1.BiomeModifications;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectors;
import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.GenerationStep;

public final class FabricDimensionOres {
	/**
	 * Set on the first call and never reset, so later calls return at once.
	 */
	private static boolean initialized;

	private FabricDimensionOres() {
	}

	public static synchronized void initialize() {
		if (initialized) return;
		initialized = true;
		List<Item> addedItems = new ArrayList<>();
		// The dimension_ore placement modifier type is registered once, before any ore, under a
		// fixed identifier.
		Registry.register(BuiltInRegistries.PLACEMENT_MODIFIER_TYPE,
				Identifier.parse("braritec_rpg:dimension_ore"), DimensionOrePlacementFilter.CODEC);
		for (DimensionOreCatalog.Variant ore : DimensionOreCatalog.VARIANTS) {
			Identifier id = Identifier.parse(ore.id());
			Block block = Registry.register(BuiltInRegistries.BLOCK, ResourceKey.create(Registries.BLOCK, id),
					DimensionOreBlocks.create(ore));
			Item.Properties properties = new Item.Properties()
					.setId(ResourceKey.create(Registries.ITEM, id))
					.useBlockDescriptionPrefix();
			// Only the ancient debris item gets fireResistant.
			if (ore.family().equals("ancient_debris")) properties.fireResistant();
			addedItems.add(Registry.register(BuiltInRegistries.ITEM, id, new BlockItem(block, properties)));
			// A Nether variant accepts a biome that Fabric reports in the Nether, that
			// ProgressBiomes places in minecraft:the_nether, or that is one of two named linked
			// biomes. End variants use the same three tests for the End. The branch depends only
			// on the variant's dimension, and every variant gets a feature regardless of
			// generates().
			BiomeModifications.addFeature(ore.dimension().equals("nether")
							? c -> BiomeSelectors.foundInTheNether().test(c)
							|| ProgressBiomes.inDimension(c.getBiomeKey().identifier().toString(), "minecraft:the_nether")
							|| Set.of("braritec_rpg:linked_slag_canyons", "braritec_rpg:linked_spore_groves")
							.contains(c.getBiomeKey().identifier().toString())
							: c -> BiomeSelectors.foundInTheEnd().test(c)
							|| ProgressBiomes.inDimension(c.getBiomeKey().identifier().toString(), "minecraft:the_end")
							|| Set.of("braritec_rpg:linked_firmament_lagoons", "braritec_rpg:linked_glass_wastes")
							.contains(c.getBiomeKey().identifier().toString()),
					GenerationStep.Decoration.UNDERGROUND_ORES, ResourceKey.create(Registries.PLACED_FEATURE, id));
		}
		// The listener captures addedItems and adds them in catalog order whenever the tab's
		// contents are built.
		CreativeModeTabEvents.modifyOutputEvent(ResourceKey.create(Registries.CREATIVE_MODE_TAB,
						Identifier.withDefaultNamespace("natural_blocks")))
				.register(entries -> addedItems.forEach(entries::accept));
	}
}
