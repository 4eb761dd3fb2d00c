/*
 * Builds, names and looks up the entity types, attributes and the two extra objects used by the
 * forest creatures. Every id lives under the "braritec_rpg" namespace; build and attributes
 * produce what FabricCreatureContent registers, and type, claw and statue later read those
 * registered entries back from the built-in registries by id.
 */
package dev.braritec.rpg.creature;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/** Builds and resolves the entity types and attributes for all fauna categories. */
public final class CreatureTypes {
    /**
     * Identifiers are computed once in declaration order of the kinds and cannot be modified
     * later.
     */
    private static final Map<CreatureKind, Identifier> IDS = identifiers();

    private CreatureTypes() {
    }

    private static Map<CreatureKind, Identifier> identifiers() {
        Map<CreatureKind, Identifier> ids = new EnumMap<>(CreatureKind.class);
        for (CreatureKind kind : CreatureKind.values()) {
            ids.put(kind, id(kind.id));
        }
        return Collections.unmodifiableMap(ids);
    }

    public static Identifier id(String path) {
        // Every creature, sound, item and block id in this package shares this namespace.
        return Identifier.fromNamespaceAndPath("braritec_rpg", path);
    }

    public static ResourceKey<EntityType<?>> key(String path) {
        return ResourceKey.create(Registries.ENTITY_TYPE, id(path));
    }

    /** Creates an independent entity type with the natural spawn category of each behaviour. */
    public static EntityType<ForestCreature> build(CreatureKind kind) {
        // Parrotfish count as water ambient, neutral kinds as creatures and the rest as monsters;
        // CreatureSpawns.pool uses the same mapping.
        MobCategory category = kind == CreatureKind.PARROTFISH ? MobCategory.WATER_AMBIENT
            : kind.neutral ? MobCategory.CREATURE : MobCategory.MONSTER;
        // The factory picks the class on every spawn: neutral kinds create a ForestCreature and
        // all others create a ForestHostileCreature.
        return EntityType.Builder.of((type, level) -> kind.neutral
                ? new ForestCreature(type, level, kind)
                : new ForestHostileCreature(type, level, kind), category)
            .sized(kind.width, kind.height)
            .clientTrackingRange(8)
            .build(key(kind.id));
    }

    @SuppressWarnings("unchecked")
    public static EntityType<ForestCreature> type(CreatureKind kind) {
        // Resolves through the registry rather than a stored field, so it only yields the creature
        // type after registration has run.
        return (EntityType<ForestCreature>) BuiltInRegistries.ENTITY_TYPE.getValue(IDS.get(kind));
    }

    public static AttributeSupplier.Builder attributes(CreatureKind kind) {
        // Troll moves at 0.22 and every other kind at 0.28; all kinds share a follow range of 16
        // blocks.
        return Mob.createMobAttributes()
            .add(Attributes.MAX_HEALTH, kind.health)
            .add(Attributes.ATTACK_DAMAGE, kind.damage)
            .add(Attributes.MOVEMENT_SPEED, kind == CreatureKind.TROLL ? 0.22D : 0.28D)
            .add(Attributes.FOLLOW_RANGE, 16.0D);
    }

    public static Item claw() {
        // Looks the claw up by id, so it only resolves after FabricCreatureContent has registered
        // it.
        return BuiltInRegistries.ITEM.getValue(id("crab_claw"));
    }

    public static Block statue() {
        return BuiltInRegistries.BLOCK.getValue(id("troll_statue"));
    }
}
