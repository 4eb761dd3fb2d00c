/*
 * Registers the fortification blocks with their block items and lists them in the building blocks
 * creative tab. For each tier a door is registered only when the catalog marks it as custom, while
 * a gate is always registered; the resonant obsidian block follows. The collected ids are looked
 * up in the item registry only when the tab's contents are built, so those items must be
 * registered by then.
 */
package dev.braritec.rpg.fortification;

import dev.braritec.rpg.territory.FabricFortificationBridge;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;

public final class FabricFortificationContent {
    public static void initialize() {
        FabricFortificationBridge.initialize();
        List<String> ids = new ArrayList<>();
        for (FortificationTier tier : FortificationCatalog.TIERS) {
            if (FortificationCatalog.customDoor(tier)) {
                register(tier.doorId(), FortificationCatalog.door(tier));
                ids.add(tier.doorId());
            }
            register(tier.gateId(), FortificationCatalog.gate(tier));
            ids.add(tier.gateId());
        }
        register("resonant_obsidian_block", FortificationCatalog.resonantBlock());
        ids.add("resonant_obsidian_block");
        CreativeModeTabEvents.modifyOutputEvent(ResourceKey.create(Registries.CREATIVE_MODE_TAB, Identifier.withDefaultNamespace("building_blocks")))
                .register((CreativeModeTabEvents.ModifyOutput) entries -> ids.forEach(id -> entries.accept((ItemLike) BuiltInRegistries.ITEM.getValue(FortificationCatalog.id(id)))));
    }

    private static void register(String id, Block block) {
        Registry.register(BuiltInRegistries.BLOCK, FortificationCatalog.id(id), block);
        // Block and item share one id, and the item's properties come from the catalog for that
        // same id.
        Registry.register(BuiltInRegistries.ITEM, FortificationCatalog.id(id), new BlockItem(block, FortificationCatalog.itemProperties(id)));
    }
}
