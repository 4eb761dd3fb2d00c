/*
 * Registers the maturation jar and drying rack as blocks with matching block items. It also
 * registers the hide items listed by TanningCatalog, the FermentCatalog food items and one block
 * entity type shared by both blocks, then adds everything to creative tabs and hooks
 * FermentForms.stop to server shutdown. Order matters: the block entity type is built from
 * registry lookups of both blocks, and FermentEntity's constructor looks that type up. So the
 * blocks must be registered first, and no jar entity can be created before the type exists.
 */
package dev.braritec.rpg.industry.ferment;

import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.tanning.TanningCatalog;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.level.block.Block;

public final class FabricFermentContent {
    public static void initialize() {
        // The returned block instance is kept so the block item wraps that exact object instead of
        // looking it up again by id.
        Block block = Registry.register(BuiltInRegistries.BLOCK, IndustryCatalog.id(FermentCatalog.JAR), FermentCatalog.create());
        Registry.register(BuiltInRegistries.ITEM, IndustryCatalog.id(FermentCatalog.JAR),
                new BlockItem(block, IndustryCatalog.properties(FermentCatalog.JAR).useBlockDescriptionPrefix()));
        Block rack = Registry.register(BuiltInRegistries.BLOCK, IndustryCatalog.id("drying_rack"),
                FermentCatalog.create("drying_rack"));
        Registry.register(BuiltInRegistries.ITEM, IndustryCatalog.id("drying_rack"),
                new BlockItem(rack, IndustryCatalog.properties("drying_rack").useBlockDescriptionPrefix()));
        for (String hideItem : TanningCatalog.ITEMS) {
            Registry.register(BuiltInRegistries.ITEM, IndustryCatalog.id(hideItem), new TanningCatalog.Hide(hideItem));
        }
        // Tab listeners run when the tab contents are built, which is after this method returns,
        // so the lookups by id inside them find the items registered here.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.INGREDIENTS)
                .register(output -> {
                    for (String hideItem : TanningCatalog.ITEMS) {
                        output.accept(FermentCatalog.item(hideItem));
                    }
                });
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.FUNCTIONAL_BLOCKS)
                .register(output -> output.accept(FermentCatalog.item("drying_rack")));
        for (String item : FermentCatalog.ITEMS) {
            Registry.register(BuiltInRegistries.ITEM, IndustryCatalog.id(item), FermentCatalog.createItem(item));
        }
        // Registered under the jar id but valid for both the jar and the drying rack blocks,
        // because FermentCatalog.createType lists both.
        Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, IndustryCatalog.id(FermentCatalog.JAR),
                FermentCatalog.createType());
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.FUNCTIONAL_BLOCKS)
                .register(output -> output.accept(FermentCatalog.item(FermentCatalog.JAR)));
        // The food and drinks tab is addressed by its vanilla identifier, and all six
        // FermentCatalog items are listed there in ITEMS order.
        CreativeModeTabEvents.modifyOutputEvent(
                ResourceKey.create(Registries.CREATIVE_MODE_TAB,
                        Identifier.withDefaultNamespace("food_and_drinks")))
                .register(output -> {
                    for (String item : FermentCatalog.ITEMS) {
                        output.accept(FermentCatalog.item(item));
                    }
                });
        ServerLifecycleEvents.SERVER_STOPPED.register(FermentForms::stop);
    }

    private FabricFermentContent() {
    }
}
