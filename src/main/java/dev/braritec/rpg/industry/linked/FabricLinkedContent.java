/*
 * Registers the linked-world content that the other files of this package describe: machine,
 * plant, material and pillar blocks with their block items, the plain and fish items, the shared
 * machine block entity type, the enemy, fish and boat entity types with their attributes, fish
 * buckets and boat items, spawn placements, the linked biome source codec and the fertilizer
 * dispenser behaviour. Order matters: LinkedContent.createType looks the machine blocks up by id,
 * buckets and boats look their entity types up by id, and LinkedEntities.placements needs every
 * enemy and fish type registered.
 */
package dev.braritec.rpg.industry.linked;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DispenserBlock;

public final class FabricLinkedContent {
    public static void initialize() {
        for (String name : LinkedContent.blocks()) {
            Block b = Registry.register(BuiltInRegistries.BLOCK, LinkedCatalog.id(name), LinkedContent.makeBlock(name));
            Registry.register(BuiltInRegistries.ITEM, LinkedCatalog.id(name), new BlockItem(b, LinkedContent.properties(name).useBlockDescriptionPrefix()));
        }
        for (String name : LinkedCatalog.ITEMS) Registry.register(BuiltInRegistries.ITEM, LinkedCatalog.id(name), LinkedContent.makeItem(name));
        for (String name : LinkedCatalog.FISH) Registry.register(BuiltInRegistries.ITEM, LinkedCatalog.id(name), LinkedContent.makeItem(name));
        // LinkedMachineEntity.type() reads the type back under the id "machine".
        Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, LinkedCatalog.id("machine"), LinkedContent.createType());
        for (String kind : LinkedCatalog.ENEMIES) {
            // Attributes are registered against the exact type returned by the registration.
            EntityType<LinkedEnemy> type = Registry.register(BuiltInRegistries.ENTITY_TYPE, LinkedCatalog.id(kind), LinkedEntities.enemyBuild(kind));
            FabricDefaultAttributeRegistry.register(type, LinkedEntities.enemyAttributes(kind));
        }
        for (String kind : LinkedCatalog.FISH) {
            EntityType<LinkedFish> type = Registry.register(BuiltInRegistries.ENTITY_TYPE, LinkedCatalog.id(kind), LinkedEntities.fishBuild(kind));
            FabricDefaultAttributeRegistry.register(type, LinkedContent.fishAttributes());
            Registry.register(BuiltInRegistries.ITEM, LinkedCatalog.id(kind + "_bucket"), LinkedContent.makeBucket(kind));
        }
        for (String kind : LinkedCatalog.BOATS) {
            Registry.register(BuiltInRegistries.ENTITY_TYPE, LinkedCatalog.id(kind), LinkedEntities.boatBuild(kind));
            Registry.register(BuiltInRegistries.ITEM, LinkedCatalog.id(kind), LinkedContent.makeBoat(kind));
        }
        LinkedEntities.placements();
        Registry.register(BuiltInRegistries.BIOME_SOURCE, LinkedCatalog.id("biome_source"), LinkedBiomeSource.CODEC);
        // Mineral fertilizer comes from the mineral content, which registers before this module;
        // a missing item leaves dispensers with their default behaviour.
        Identifier fertilizer = Identifier.fromNamespaceAndPath("braritec_rpg", "mineral_fertilizer");
        if (BuiltInRegistries.ITEM.containsKey(fertilizer)) {
            DispenserBlock.registerBehavior(BuiltInRegistries.ITEM.getValue(fertilizer), new LinkedFertilizerBehavior());
        }
        // Listed once each in the tools tab; ForestCreativeLayout later moves every stack beside
        // its anchor.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.TOOLS_AND_UTILITIES).register(entries -> {
            for (String name : LinkedContent.blocks()) entries.accept(LinkedCatalog.item(name));
            for (String name : LinkedCatalog.ITEMS) entries.accept(LinkedCatalog.item(name));
            for (String name : LinkedCatalog.FISH) {
                entries.accept(LinkedCatalog.item(name));
                entries.accept(LinkedCatalog.item(name + "_bucket"));
            }
            for (String name : LinkedCatalog.BOATS) entries.accept(LinkedCatalog.item(name));
        });
    }

    private FabricLinkedContent() {}
}
