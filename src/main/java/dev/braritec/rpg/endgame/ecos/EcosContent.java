/*
 * Builds the registered objects from EcosCatalog names: blocks, items, entity types, attributes
 * and spawn placements. The block and item factories start from shared defaults and layer per-name
 * overrides on top, and a later call replaces an earlier one. Entity types must already be
 * registered under EcosCatalog.id before type or placements runs, since both look them up by that
 * id.
 */
package dev.braritec.rpg.endgame.ecos;

import dev.braritec.rpg.creature.mixin.CreaturePlacementAccessor;
import dev.braritec.rpg.mineral.DimensionOreCatalog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ToolMaterial;
import net.minecraft.world.item.component.Consumables;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.Heightmap;

public final class EcosContent {
    /**
     * Adds the three TOOLS names that also exist as blocks. The returned list is immutable.
     */
    public static List<String> blocks() {
        ArrayList<String> ids = new ArrayList<>(EcosCatalog.MATERIALS);
        ids.addAll(EcosCatalog.PLANTS);
        ids.addAll(EcosCatalog.FITTINGS);
        ids.addAll(List.of("vigil_lantern", "pulse_indicator", "equilibrium_core"));
        return List.copyOf(ids);
    }

    public static Block makeBlock(String name) {
        // Copies every end stone property, then resets strength to 2.5 hardness and 6 resistance.
        BlockBehaviour.Properties p = BlockBehaviour.Properties.ofFullCopy(Blocks.END_STONE)
            .setId(ResourceKey.create(Registries.BLOCK, EcosCatalog.id(name)))
            .strength(2.5F, 6.0F);
        if (EcosCatalog.PLANTS.contains(name)) {
            // randomTicks is what lets EcosBlock.randomTick run for plants.
            p.noCollision().noOcclusion().instabreak().randomTicks();
        } else if (!EcosCatalog.MATERIALS.contains(name)) {
            // Fittings and tool blocks have partial shapes, so they must not hide neighbouring
            // faces.
            p.noOcclusion();
        }
        // This later strength call overrides the base 2.5/6.
        if (name.equals("veined_obsidian")) p.strength(35.0F, 600.0F);
        if (Set.of("pale_lamp", "lantern_core", "vigil_lantern", "equilibrium_core").contains(name)) {
            p.lightLevel(state -> 12);
        }
        if (name.equals("pulse_indicator")) {
            // Light follows PULSE, giving 0, 5 or 10; the indicator is not in the fixed-light set
            // above.
            p.lightLevel(state -> state.getValue(EcosBlock.PULSE) * 5);
        }
        return new EcosBlock(name, p);
    }

    public static Item.Properties properties(String name) {
        return new Item.Properties().setId(ResourceKey.create(Registries.ITEM, EcosCatalog.id(name)));
    }

    public static Item makeItem(String name) {
        Item.Properties p = properties(name);
        if (name.equals("dew_flask")) {
            p.component(DataComponents.CONSUMABLE, Consumables.DEFAULT_DRINK)
                .usingConvertsTo(Items.GLASS_BOTTLE)
                .stacksTo(16);
        }
        // Setting durability also limits the stack size to one.
        if (name.equals("mooring_needle")) p.durability(192);
        if (name.equals("chitin_spear")) {
            p.spear(ToolMaterial.IRON, 1.0F, 1.0F, 0.55F, 2.75F, 10.5F, 6.625F, 5.1F, 10.625F, 4.6F)
                .durability(620)
                .repairable(EcosCatalog.item("molted_chitin"));
        }
        if (name.equals("mooring_needle")) p.repairable(Items.IRON_INGOT);
        return new EcosItem(name, p);
    }

    public static EntityType<EcosCreature> build(EcosCatalog.Species s) {
        // The factory picks the hostile subclass for non-neutral species, matching the MONSTER
        // category. Bosses are tracked from 12 chunks away, others from 8.
        return EntityType.Builder.<EcosCreature>of((type, level) -> s.neutral
                    ? new EcosCreature(type, level, s)
                    : new EcosEnemy(type, level, s),
                s.neutral ? MobCategory.CREATURE : MobCategory.MONSTER)
            .sized(s.width, s.height)
            .clientTrackingRange(s.boss ? 12 : 8)
            .build(ResourceKey.create(Registries.ENTITY_TYPE, EcosCatalog.id(s.id)));
    }

    @SuppressWarnings("unchecked")
    public static EntityType<EcosCreature> type(EcosCatalog.Species s) {
        // Unchecked cast: the registry entry under this id is assumed to be the type that build
        // produced.
        return (EntityType<EcosCreature>) BuiltInRegistries.ENTITY_TYPE.getValue(EcosCatalog.id(s.id));
    }

    public static AttributeSupplier.Builder attributes(EcosCatalog.Species s) {
        // Flying speed and follow range are the same for all species. Only the carrier beetle
        // steps up 1.1 blocks; the rest use 0.6.
        return EcosCreature.createMobAttributes()
            .add(Attributes.MAX_HEALTH, s.health)
            .add(Attributes.ATTACK_DAMAGE, s.damage)
            .add(Attributes.MOVEMENT_SPEED, s.speed)
            .add(Attributes.FLYING_SPEED, 0.3)
            .add(Attributes.FOLLOW_RANGE, 24.0)
            .add(Attributes.STEP_HEIGHT, s == EcosCatalog.Species.CARRIER_BEETLE ? 1.1 : 0.6);
    }

    public static void placements() {
        for (EcosCatalog.Species s : EcosCatalog.Species.values()) {
            // Bosses get no placement rule.
            if (s.boss) continue;
            CreaturePlacementAccessor.forest$register(type(s),
                SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (type, level, reason, pos, random) -> canSpawn(s, level, reason, pos));
        }
    }

    public static boolean canSpawn(EcosCatalog.Species s, ServerLevelAccessor level, EntitySpawnReason reason, BlockPos pos) {
        // Commands and spawn eggs bypass every later check.
        if (reason == EntitySpawnReason.COMMAND || reason == EntitySpawnReason.SPAWN_ITEM_USE) return true;
        // Otherwise the column must allow end generation, sit above y 30 and stand on a
        // solid-rendering block.
        if (!DimensionOreCatalog.canGenerate("end", level.getLevel().dimension().identifier().toString(),
            pos.getX(), pos.getZ()) || pos.getY() <= 30 || !level.getBlockState(pos.below()).isSolidRender()) {
            return false;
        }
        // Precedence reads s.neutral || (not peaceful && light check). For example, a hostile
        // natural spawn at block light 9 fails, while the same spot during chunk generation
        // passes.
        return s.neutral || level.getDifficulty() != Difficulty.PEACEFUL
            && (reason != EntitySpawnReason.NATURAL || level.getBrightness(LightLayer.BLOCK, pos) <= 7);
    }

    /**
     * Holds only static members.
     */
    private EcosContent() {
    }
}
