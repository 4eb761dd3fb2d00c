/*
 * Registers every catalog entry as a block plus a matching block item under the same id, then adds
 * all those items to two vanilla creative tabs.
 */
package dev.braritec.rpg.building;

import java.util.List;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;

public final class FabricColoredBuildingContent {
    public static void initialize() {
        // Each block is registered before its item, because the BlockItem wraps the registered
        // block instance.
        for (ColoredBuildingCatalog.Entry entry : ColoredBuildingCatalog.ENTRIES) {
            Block block = Registry.register(BuiltInRegistries.BLOCK, entry.id(), entry.create());
            Registry.register(BuiltInRegistries.ITEM, entry.id(), new BlockItem(block, entry.itemProperties()));
        }
        // Listeners on the building_blocks and colored_blocks tabs append all 99 items in catalog
        // order. They look each item up by the id registered above, so the registration loop must
        // have run before the tabs are filled.
        for (String tab : List.of("building_blocks", "colored_blocks"))
            CreativeModeTabEvents.modifyOutputEvent(ResourceKey.create(Registries.CREATIVE_MODE_TAB, Identifier.withDefaultNamespace(tab))).register((CreativeModeTabEvents.ModifyOutput) output ->
                ColoredBuildingCatalog.ENTRIES.forEach(entry -> output.accept(BuiltInRegistries.ITEM.getValue(entry.id()))));
    }
    private FabricColoredBuildingContent() {}
}
