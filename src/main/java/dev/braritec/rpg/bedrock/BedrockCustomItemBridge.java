/*
 * Registers a Bedrock custom item for each braritec_rpg item that has either a presentation
 * asset or a block model, translating its Java data components into Geyser components.
 * tryInitialize subscribes registerItems to Geyser's define-custom-items event once. registerItems
 * loads BedrockItemAssets and asks BedrockCustomBlockBridge.itemBlock for block models, so a block
 * item without an asset is skipped if the block bridge has not filled its map yet. After the main
 * loop it adds GeyserRunicItems variants and publishes a coverage map built from
 * BedrockCatalogCoverage.
 */
package dev.braritec.rpg.bedrock;

import com.google.gson.Gson;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.industry.locks.LockpickItem;
import dev.braritec.rpg.industry.morph.MorphRuneItem;
import dev.braritec.rpg.industry.spell.BoneEffigyItem;
import dev.braritec.rpg.industry.spell.CarmineSealItem;
import dev.braritec.rpg.industry.spell.CountermagicItem;
import dev.braritec.rpg.industry.spell.EchoDecoyItem;
import dev.braritec.rpg.industry.spell.SpellScrollItem;
import dev.braritec.rpg.industry.textile.GarmentItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.item.enchantment.Enchantable;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.block.Blocks;

import org.geysermc.geyser.api.GeyserApi;
import org.geysermc.geyser.api.event.EventRegistrar;
import org.geysermc.geyser.api.event.lifecycle.GeyserDefineCustomItemsEvent;
import org.geysermc.geyser.api.item.custom.v2.CustomItemBedrockOptions;
import org.geysermc.geyser.api.item.custom.v2.NonVanillaCustomItemDefinition;
import org.geysermc.geyser.api.item.custom.v2.component.geyser.GeyserBlockPlacer;
import org.geysermc.geyser.api.item.custom.v2.component.geyser.GeyserItemDataComponents;
import org.geysermc.geyser.api.item.custom.v2.component.java.JavaConsumable;
import org.geysermc.geyser.api.item.custom.v2.component.java.JavaEquippable;
import org.geysermc.geyser.api.item.custom.v2.component.java.JavaFoodProperties;
import org.geysermc.geyser.api.item.custom.v2.component.java.JavaItemDataComponents;
import org.geysermc.geyser.api.item.custom.v2.component.java.JavaTool;
import org.geysermc.geyser.api.util.Holders;

/** Frontera opcional de Geyser. */
final class BedrockCustomItemBridge {
    private static final Object OWNER = BedrockCustomItemBridge.class;
    /**
     * Not volatile. It is set only after the subscribe succeeds, so a failed or early call leaves
     * it false and can be retried.
     */
    private static boolean initialized;
    private static volatile Map<String, Object> coverage = Map.of("complete", false);

    static Map<String, Object> coverage() { return coverage; }
    private BedrockCustomItemBridge() { }

    static boolean tryInitialize() {
        if (initialized) return true;
        try {
            GeyserApi api = GeyserApi.api();
            if (api == null) return false;
            api.eventBus().subscribe(EventRegistrar.of(OWNER), GeyserDefineCustomItemsEvent.class, BedrockCustomItemBridge::registerItems);
            initialized = true;
            BraritecRpgMod.LOGGER.info("Catálogo de objetos personalizados Bedrock enlazado a Geyser.");
            return true;
        } catch (LinkageError | RuntimeException unavailable) {
            BraritecRpgMod.LOGGER.error("No se pudo enlazar el catálogo de objetos Bedrock", unavailable);
            return false;
        }
    }

    private static void registerItems(GeyserDefineCustomItemsEvent event) {
        Map<String, BedrockItemAssets.Entry> assets = BedrockItemAssets.load();
        List<String> required = new ArrayList<>();
        List<String> mapped = new ArrayList<>();
        for (Item item : BuiltInRegistries.ITEM) {
            Identifier key = BuiltInRegistries.ITEM.getKey(item);
            if (!key.getNamespace().equals("braritec_rpg")) continue;
            String id = key.toString(); required.add(id);
            BedrockItemAssets.Entry asset = assets.get(id);
            // The block model is looked up by the block's id, not the item's, in the map that the
            // block bridge built from default states.
            String blockModel = item instanceof BlockItem b ? BedrockCustomBlockBridge.itemBlock(BuiltInRegistries.BLOCK.getKey(b.getBlock()).toString()) : null;
            // The vanilla spawner has no custom block of its own, so it falls back to Bedrock's
            // mob_spawner identifier.
            if (blockModel == null && item instanceof BlockItem blockItem && blockItem.getBlock() == Blocks.SPAWNER) blockModel = "minecraft:mob_spawner";
            // An item with neither an asset nor a block model stays in required but not in mapped,
            // so the coverage lists it as missing.
            if (asset == null && blockModel == null) continue;
            CustomItemBedrockOptions.Builder options = CustomItemBedrockOptions.builder().allowOffhand(true);
            if (asset != null) options.icon(asset.icon());
            // The numeric id is the item's Java registry index. The display name comes from the
            // asset, or otherwise from the Java name of a default stack.
            NonVanillaCustomItemDefinition.Builder builder = NonVanillaCustomItemDefinition
                    .builder(org.geysermc.geyser.api.util.Identifier.of(key.getNamespace(), key.getPath()), BuiltInRegistries.ITEM.getId(item))
                    .translationString("item." + key.getNamespace() + "." + key.getPath())
                    .displayName(asset == null ? item.getName(item.getDefaultInstance()).getString() : asset.displayName())
                    .bedrockOptions(options).component(JavaItemDataComponents.MAX_STACK_SIZE, item.getDefaultMaxStackSize());
            // Block items get a block placer pointing at the bridged Bedrock block.
            if (blockModel != null) builder.component(GeyserItemDataComponents.BLOCK_PLACER, GeyserBlockPlacer.of(org.geysermc.geyser.api.util.Identifier.of(blockModel), true));
            var components = item.components();
            Integer durability = components.get(DataComponents.MAX_DAMAGE);
            if (durability != null) builder.component(JavaItemDataComponents.MAX_DAMAGE, durability);
            FoodProperties food = components.get(DataComponents.FOOD);
            if (food != null) builder.component(JavaItemDataComponents.FOOD, JavaFoodProperties.of(food.nutrition(), food.saturation(), food.canAlwaysEat()));
            Consumable consumable = components.get(DataComponents.CONSUMABLE);
            if (consumable != null) {
                // The animation is matched by name, so valueOf throws if a Java animation has no
                // Geyser constant with the same name.
                builder.component(JavaItemDataComponents.CONSUMABLE, JavaConsumable.of(consumable.consumeSeconds(), JavaConsumable.Animation.valueOf(consumable.animation().name())));
            }
            // Spell-type items without a Java consumable get a synthetic one lasting 3600 seconds
            // with the bow animation. A real consumable always wins, because each of these
            // fallbacks requires consumable == null.
            if ((item instanceof SpellScrollItem || item instanceof EchoDecoyItem || item instanceof CountermagicItem || item instanceof CarmineSealItem || item instanceof BoneEffigyItem || item instanceof MorphRuneItem) && consumable == null) {
                builder.component(JavaItemDataComponents.CONSUMABLE, JavaConsumable.of(3600F, JavaConsumable.Animation.BOW));
            }
            // Lockpicks use the same 3600-second length but the brush animation.
            if (item instanceof LockpickItem && consumable == null) {
                builder.component(JavaItemDataComponents.CONSUMABLE, JavaConsumable.of(3600F, JavaConsumable.Animation.BRUSH));
            }
            // Garments get a near-instant 0.05-second use with no animation.
            if (item instanceof GarmentItem && consumable == null) {
                builder.component(JavaItemDataComponents.CONSUMABLE, JavaConsumable.of(0.05F, JavaConsumable.Animation.NONE));
            }
            Equippable equipment = components.get(DataComponents.EQUIPPABLE);
            // Main-hand and off-hand slots are skipped. Any other slot is matched to Geyser's enum
            // by name, so HEAD maps to HEAD and an unmatched name throws.
            if (equipment != null && equipment.slot() != EquipmentSlot.OFFHAND && equipment.slot() != EquipmentSlot.MAINHAND) {
                builder.component(JavaItemDataComponents.EQUIPPABLE, JavaEquippable.of(JavaEquippable.EquipmentSlot.valueOf(equipment.slot().name())));
            }
            Enchantable enchantable = components.get(DataComponents.ENCHANTABLE);
            if (enchantable != null) builder.component(JavaItemDataComponents.ENCHANTABLE, enchantable.value());
            Tool tool = components.get(DataComponents.TOOL);
            if (tool != null) {
                JavaTool.Builder target = JavaTool.builder().defaultMiningSpeed(tool.defaultMiningSpeed()).canDestroyBlocksInCreative(tool.canDestroyBlocksInCreative());
                for (Tool.Rule rule : tool.rules()) {
                    // Only rules that set a mining speed are translated; rules without one are
                    // left out.
                    if (rule.speed().isEmpty()) continue;
                    // Each block holder is resolved to its registry key and rebuilt as a Geyser
                    // identifier. A rule that yields no blocks is dropped.
                    List<org.geysermc.geyser.api.util.Identifier> blocks = rule.blocks().stream().map(holder -> {
                        Identifier block = BuiltInRegistries.BLOCK.getKey(holder.value());
                        return org.geysermc.geyser.api.util.Identifier.of(block.getNamespace(), block.getPath());
                    }).toList();
                    if (!blocks.isEmpty()) {
                        target.rule(JavaTool.Rule.of(Holders.of(blocks), rule.speed().get()));
                    }
                }
                builder.component(JavaItemDataComponents.TOOL, target.build());
            }
            event.register(builder.build());
            mapped.add(id);
        }
        // Asset ids that are not registered items are added to claimed, so compare reports them as
        // unknown instead of ignoring them.
        List<String> claimed = new ArrayList<>(mapped);
        assets.keySet().stream().filter(assetId -> !required.contains(assetId)).forEach(claimed::add);
        // Runic variants are registered after the main items and are only counted, and
        // runicVariantsRuntimeChecked is always false.
        int runicVariants = GeyserRunicItems.register(event);
        LinkedHashMap<String, Object> presentation = new LinkedHashMap<>(BedrockCatalogCoverage.compare(required, claimed).evidence());
        presentation.put("runicNativeItemVariantsRegistered", runicVariants);
        presentation.put("runicVariantsRuntimeChecked", false);
        // Published as one immutable map and also logged as a single JSON line after the
        // BEDROCK_ITEM_CATALOG marker.
        coverage = Map.copyOf(presentation);
        BraritecRpgMod.LOGGER.info("Objetos RPG publicados para Bedrock: {}", mapped.size());
        BraritecRpgMod.LOGGER.info("BEDROCK_ITEM_CATALOG {}", new Gson().toJson(coverage));
    }
}
