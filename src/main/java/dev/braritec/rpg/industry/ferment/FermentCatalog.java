/*
 * Central ids and factories for the fermentation content: block, block entity type and item
 * construction used during registration, plus lookups that read the registries afterward by the
 * same ids. The jar and drying rack are both FermentBlock instances sharing one FermentEntity
 * type. Each food item gets nutrition and saturation from fixed tables keyed by its id.
 */
package dev.braritec.rpg.industry.ferment;

import dev.braritec.rpg.industry.IndustryCatalog;

import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.Consumables;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;

public final class FermentCatalog {
    public static final String JAR = "maturation_jar";
    public static final List<String> ITEMS = List.of("pickled_roots", "orchard_cordial", "herb_cheese",
            "churned_butter", "cheese_flatbread", "buttered_bread");
    /**
     * This field is public and mutable. Both newBlockEntity and the type's constructor lambda read
     * it at call time, so a replacement applies to every entity created afterward.
     */
    public static BiFunction<BlockPos, BlockState, FermentEntity> factory = FermentEntity::new;

    public static Item item(String id) {
        return BuiltInRegistries.ITEM.getValue(IndustryCatalog.id(id));
    }

    public static Block block() {
        return block(JAR);
    }

    public static Block block(String id) {
        return BuiltInRegistries.BLOCK.getValue(IndustryCatalog.id(id));
    }

    public static Block create() {
        return create(JAR);
    }

    public static Block create(String id) {
        // The jar copies decorated pot properties and every other id copies oak planks. Both then
        // get the same strength, no occlusion and an immovable piston push reaction.
        return new FermentBlock(BlockBehaviour.Properties.ofFullCopy(id.equals(JAR) ? Blocks.DECORATED_POT
                : Blocks.OAK_PLANKS)
                .setId(ResourceKey.create(Registries.BLOCK, IndustryCatalog.id(id)))
                .strength(1.5F, 4.0F)
                .noOcclusion()
                .pushReaction(PushReaction.IMMOVEABLE));
    }

    public static BlockEntityType<FermentEntity> createType() {
        // The lambda reads factory on each call rather than capturing it now. Both blocks must
        // already be registered, because block() and block("drying_rack") look them up here.
        return new BlockEntityType<>((pos, state) -> factory.apply(pos, state), Set.of(block(), block("drying_rack")));
    }

    public static Item createItem(String id) {
        // An unknown id throws here, so only the six ids in ITEMS can be built.
        int nutrition = switch (id) {
            case "pickled_roots" -> 2;
            case "orchard_cordial" -> 4;
            case "herb_cheese" -> 3;
            case "churned_butter" -> 1;
            case "cheese_flatbread" -> 7;
            case "buttered_bread" -> 5;
            default -> throw new IllegalArgumentException(id);
        };
        float saturation = switch (id) {
            case "pickled_roots" -> 0.35F;
            case "orchard_cordial", "cheese_flatbread" -> 0.5F;
            case "herb_cheese" -> 0.6F;
            case "churned_butter" -> 0.7F;
            case "buttered_bread" -> 0.8F;
            default -> 0.3F;
        };
        Item.Properties properties = IndustryCatalog.properties(id).food(
                new FoodProperties.Builder().nutrition(nutrition).saturationModifier(saturation).build());
        // The cordial is drunk rather than eaten, leaves a glass bottle behind and stacks to 16.
        if (id.equals("orchard_cordial")) {
            properties.component(DataComponents.CONSUMABLE, Consumables.DEFAULT_DRINK)
                    .usingConvertsTo(Items.GLASS_BOTTLE)
                    .stacksTo(16);
        }
        return new Item(properties);
    }

    public static BlockEntityType<FermentEntity> type() {
        // Unchecked cast of whatever is registered under the jar id, so the result depends on
        // registration having already run.
        return (BlockEntityType<FermentEntity>) BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(IndustryCatalog.id(JAR));
    }

    private FermentCatalog() {
    }
}
