/*
 * Registers the double-charge item, then a block and a matching BlockItem under the same id for
 * each tier. It also sets up tiered dispenser behaviour for server start and adds every item to
 * the vanilla redstone blocks creative tab. The tab listener and the dispenser setup both look
 * items up by id, so they depend on the registrations made here.
 */
package dev.braritec.rpg.demolition;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;

public final class FabricTntContent {
	public static void initialize() {
		Registry.register(BuiltInRegistries.ITEM, TntCatalog.DOUBLE_CHARGE, TntCatalog.doubleCharge());
		for (TntCatalog.Tier tier : TntCatalog.TIERS) {
			Block block = Registry.register(BuiltInRegistries.BLOCK, tier.id(), TntCatalog.block(tier));
			Registry.register(BuiltInRegistries.ITEM, tier.id(), new BlockItem(block, TntCatalog.properties(tier)));
		}
		// Dispenser behaviours are installed when the server starts, by fetching each tier block
		// back from the registry.
		ServerLifecycleEvents.SERVER_STARTED.register(server -> TntCatalog.installDispensers());
		CreativeModeTabEvents.modifyOutputEvent(ResourceKey.create(Registries.CREATIVE_MODE_TAB,
				Identifier.withDefaultNamespace("redstone_blocks"))).register(entries -> {
					// Tiers go into the tab in catalog order, followed by the double charge.
					TntCatalog.TIERS.forEach(tier -> entries.accept(
							BuiltInRegistries.ITEM.getValue(tier.id())));
					entries.accept(BuiltInRegistries.ITEM.getValue(TntCatalog.DOUBLE_CHARGE));
				});
	}
}
