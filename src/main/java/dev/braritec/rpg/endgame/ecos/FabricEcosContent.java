/*
 * Registers every ecos block with a block item under the same id, then the tools that are not also
 * blocks, then one entity type per species with its default attributes, and finally lists blocks
 * and tools in the tools creative tab. Each block is registered before the block item that wraps
 * it.
 */
package dev.braritec.rpg.endgame.ecos;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.level.block.Block;

public final class FabricEcosContent {
	public static void initialize() {
		for (String name : EcosContent.blocks()) {
			Block b = Registry.register(BuiltInRegistries.BLOCK, EcosCatalog.id(name), EcosContent.makeBlock(name));
			Registry.register(BuiltInRegistries.ITEM, EcosCatalog.id(name), new BlockItem(b, EcosContent.properties(name).useBlockDescriptionPrefix()));
		}
		// Tool names that are also block names are skipped, since that id already holds the
		// block's item and a second registration would collide.
		for (String name : EcosCatalog.TOOLS) {
			if (!EcosContent.blocks().contains(name)) Registry.register(BuiltInRegistries.ITEM, EcosCatalog.id(name), EcosContent.makeItem(name));
		}
		for (EcosCatalog.Species s : EcosCatalog.Species.values()) {
			// Attribute registration uses the type returned here, so it must come after the entity
			// registration.
			EntityType<EcosCreature> type = Registry.register(BuiltInRegistries.ENTITY_TYPE, EcosCatalog.id(s.id), EcosContent.build(s));
			FabricDefaultAttributeRegistry.register(type, EcosContent.attributes(s));
		}
		EcosContent.placements();
		// The listener runs when the tab's contents are built and repeats the same block-then-tool
		// filter, so each id is listed once.
		CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.TOOLS_AND_UTILITIES).register(entries -> {
			for (String id : EcosContent.blocks()) entries.accept(EcosCatalog.item(id));
			for (String id : EcosCatalog.TOOLS) if (!EcosContent.blocks().contains(id)) entries.accept(EcosCatalog.item(id));
		});
	}

	private FabricEcosContent() {}
}
