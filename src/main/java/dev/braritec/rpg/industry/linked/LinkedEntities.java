/*
 * Resolves, builds and configures the entity types named by LinkedCatalog ids: hostile enemies,
 * water-ambient fish, and boats. The build methods create the types with per-kind hitboxes and
 * constructors. The lookup methods fetch the registered types back from the built-in registry with
 * unchecked casts. placements looks types up that way, so it must run after they are registered.
 */
package dev.braritec.rpg.industry.linked;

import dev.braritec.rpg.creature.mixin.CreaturePlacementAccessor;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.entity.vehicle.boat.ChestBoat;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

public final class LinkedEntities {
    public static EntityType<LinkedEnemy> enemy(String kind) {
        // The cast is unchecked, so a kind belonging to a fish or boat id would only fail where
        // the result is used.
        return (EntityType<LinkedEnemy>) BuiltInRegistries.ENTITY_TYPE.getValue(LinkedCatalog.id(kind));
    }
    public static EntityType<LinkedFish> fish(String kind) {
        return (EntityType<LinkedFish>) BuiltInRegistries.ENTITY_TYPE.getValue(LinkedCatalog.id(kind));
    }
    public static EntityType<? extends AbstractBoat> boat(String kind) {
        return (EntityType<? extends AbstractBoat>) BuiltInRegistries.ENTITY_TYPE.getValue(LinkedCatalog.id(kind));
    }

    public static EntityType<LinkedEnemy> enemyBuild(String kind) {
        // The centipede is wide and low (1.5 by .65), the smelter tall (.85 by 1.9), and other
        // kinds .85 by .65. The kind is captured so every spawned instance carries it.
        var builder = EntityType.Builder.of((EntityType<LinkedEnemy> type, Level level) -> new LinkedEnemy(type, level, kind), MobCategory.MONSTER).sized(kind.equals("sulfur_centipede") ? 1.5F : .85F, kind.equals("wandering_smelter") ? 1.9F : .65F).clientTrackingRange(8);
        // Fire immunity lets the smelter stand in fire and lava.
        if (kind.equals("wandering_smelter")) builder.fireImmune();
        return builder.build(ResourceKey.create(Registries.ENTITY_TYPE, LinkedCatalog.id(kind)));
    }
    public static EntityType<LinkedFish> fishBuild(String kind) {
        return EntityType.Builder.of((EntityType<LinkedFish> type, Level level) -> new LinkedFish(type, level, kind), MobCategory.WATER_AMBIENT).sized(.6F, .35F).clientTrackingRange(4).build(ResourceKey.create(Registries.ENTITY_TYPE, LinkedCatalog.id(kind)));
    }
    public static EntityType<?> boatBuild(String kind) {
        // Any kind containing "chest" becomes a chest boat. The supplier defers the item lookup
        // until a boat needs its drop item.
        if (kind.contains("chest")) return EntityType.Builder.of((EntityType<ChestBoat> type, Level level) -> new ChestBoat(type, level, () -> LinkedCatalog.item(kind)), MobCategory.MISC).sized(1.375F, .5625F).clientTrackingRange(10).build(ResourceKey.create(Registries.ENTITY_TYPE, LinkedCatalog.id(kind)));
        return EntityType.Builder.of((EntityType<Boat> type, Level level) -> new Boat(type, level, () -> LinkedCatalog.item(kind)), MobCategory.MISC).sized(1.375F, .5625F).clientTrackingRange(10).build(ResourceKey.create(Registries.ENTITY_TYPE, LinkedCatalog.id(kind)));
    }
    public static AttributeSupplier.Builder enemyAttributes(String kind) {
        // Health is 36, 24 or 22 by kind, and damage is 6 for the smelter and 4 otherwise.
        // LinkedEnemy.strike deals exactly this attack damage.
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, kind.equals("wandering_smelter") ? 36 : kind.equals("sulfur_centipede") ? 24 : 22)
                .add(Attributes.ATTACK_DAMAGE, kind.equals("wandering_smelter") ? 6 : 4)
                .add(Attributes.MOVEMENT_SPEED, .23).add(Attributes.FOLLOW_RANGE, 20);
    }
    public static void placements() {
        for (String kind : LinkedCatalog.ENEMIES) CreaturePlacementAccessor.forest$register(enemy(kind), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (t, level, reason, pos, random) -> Monster.checkMonsterSpawnRules(t, level, reason, pos, random));
        // Fish spawn only where both the spawn block and the block above hold water, so they never
        // spawn in single-block-deep water.
        for (String kind : LinkedCatalog.FISH) CreaturePlacementAccessor.forest$register(fish(kind), SpawnPlacementTypes.IN_WATER, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (t, level, reason, pos, random) -> level.getFluidState(pos).is(FluidTags.WATER) && level.getFluidState(pos.above()).is(FluidTags.WATER));
    }
    private LinkedEntities() {}
}
