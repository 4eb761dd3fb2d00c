/*
 * Builds the registered objects named by LinkedCatalog: machine, plant, material and pillar
 * blocks, the plain items, fish buckets, boats and the machine block entity type. Block and item
 * factories start from a vanilla block or item of the same role and set the linked id. Fish
 * buckets and boats look their entity types up by id, so FabricLinkedContent registers the
 * entities before them.
 */
package dev.braritec.rpg.industry.linked;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.animal.fish.AbstractFish;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BoatItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MobBucketItem;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;

public final class LinkedContent {
    /**
     * LinkedMachineBlock.newBlockEntity reads this field on every call, so it can be swapped
     * before any machine is placed.
     */
    public static BiFunction<BlockPos, BlockState, BlockEntity> factory = LinkedMachineEntity::new;

    /**
     * Every block name in registration order: machines, plants, materials, then pillars. The list
     * is immutable.
     */
    public static List<String> blocks() {
        ArrayList<String> ids = new ArrayList<>(LinkedCatalog.MACHINES);
        ids.addAll(LinkedCatalog.PLANTS);
        ids.addAll(LinkedCatalog.MATERIALS);
        ids.addAll(LinkedCatalog.PILLARS);
        return List.copyOf(ids);
    }

    private static BlockBehaviour.Properties copy(Block base, String name) {
        return BlockBehaviour.Properties.ofFullCopy(base).setId(ResourceKey.create(Registries.BLOCK, LinkedCatalog.id(name)));
    }

    public static Block makeBlock(String name) {
        if (LinkedCatalog.MACHINES.contains(name)) {
            // The retort glows while ACTIVE; the switch and filter keep the light of their base.
            BlockBehaviour.Properties p = copy(name.equals("dew_filter") ? Blocks.CAULDRON : Blocks.COPPER_BLOCK.weathering().unaffected(), name)
                    .noOcclusion().strength(3.0F, 6.0F);
            if (name.equals("copper_retort")) p.lightLevel(state -> state.getValue(LinkedMachineBlock.ACTIVE) ? 9 : 0);
            return new LinkedMachineBlock(name, p);
        }
        if (LinkedCatalog.PLANTS.contains(name)) {
            // Wheat gives no collision, instant breaking, crop sounds and random ticks, which
            // LinkedPlantBlock.randomTick needs to grow.
            BlockBehaviour.Properties p = copy(Blocks.WHEAT, name).noOcclusion();
            if (name.equals("heat_mushroom")) p.lightLevel(state -> 1 + state.getValue(LinkedPlantBlock.AGE) * 2);
            return new LinkedPlantBlock(name, p);
        }
        if (LinkedCatalog.PILLARS.contains(name)) return new RotatedPillarBlock(copy(Blocks.STRIPPED_SPRUCE_LOG, name));
        // Leaves are plain blocks: chorus and ash bark are not logs, so vanilla leaves would decay
        // around every grown linked tree.
        Block base = switch (name) {
            case "phase_glass" -> Blocks.GLASS;
            case "deep_root_soil" -> Blocks.ROOTED_DIRT;
            case "cinnabar_strata" -> Blocks.GRANITE;
            case "slag_stone" -> Blocks.BLACKSTONE;
            case "spore_substrate" -> Blocks.NETHERRACK;
            case "firmament_limestone" -> Blocks.CALCITE;
            case "chorus_leaves", "ash_leaves" -> Blocks.OAK_LEAVES;
            default -> Blocks.STONE;
        };
        return new Block(copy(base, name));
    }

    public static Item.Properties properties(String name) {
        return new Item.Properties().setId(ResourceKey.create(Registries.ITEM, LinkedCatalog.id(name)));
    }

    public static Item makeItem(String name) {
        Item.Properties p = properties(name);
        if (name.equals("affinity_lens")) {
            // Durability also limits the stack to one; every reading costs one point.
            return new LinkedLens(p.durability(96).enchantable(12).repairable(Items.AMETHYST_SHARD));
        }
        if (name.equals("chorus_stew")) {
            p.food(new FoodProperties.Builder().nutrition(7).saturationModifier(0.6F).build()).usingConvertsTo(Items.BOWL).stacksTo(1);
        } else if (LinkedCatalog.FISH.contains(name)) {
            p.food(new FoodProperties.Builder().nutrition(2).saturationModifier(0.1F).build());
        } else if (name.startsWith("prepared_")) {
            p.stacksTo(16);
        }
        return new Item(p);
    }

    public static Item makeBucket(String fish) {
        return new MobBucketItem(LinkedEntities.fish(fish), Fluids.WATER, SoundEvents.BUCKET_EMPTY_FISH,
                properties(fish + "_bucket").stacksTo(1).component(DataComponents.BUCKET_ENTITY_DATA, CustomData.EMPTY));
    }

    public static Item makeBoat(String boat) {
        return new BoatItem(LinkedEntities.boat(boat), properties(boat).stacksTo(1));
    }

    public static AttributeSupplier.Builder fishAttributes() {
        return AbstractFish.createAttributes();
    }

    /**
     * Valid for the three machine blocks, looked up by id, so they must be registered first. The
     * lambda reads factory on each creation.
     */
    public static BlockEntityType<BlockEntity> createType() {
        HashSet<Block> machines = new HashSet<>();
        for (String name : LinkedCatalog.MACHINES) machines.add(LinkedCatalog.block(name));
        return new BlockEntityType<>((pos, state) -> factory.apply(pos, state), machines);
    }

    private LinkedContent() {}
}
