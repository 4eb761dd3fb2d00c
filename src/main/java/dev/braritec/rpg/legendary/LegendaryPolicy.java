/*
 * Decides whether an entity type may become legendary, which requires its id to be in the
 * catalog's eligible list, and whether an entity blocks a nearby legendary spawn, either by
 * carrying a regional boss attachment or by having a type in the legendary_spawn_blockers tag.
 */
package dev.braritec.rpg.legendary;

import dev.braritec.rpg.spawn.RegionalBossAttachments;
import dev.braritec.rpg.spawn.SpecialEncounterCatalog;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public final class LegendaryPolicy {
    public static final TagKey<EntityType<?>> SPAWN_BLOCKERS = TagKey.create(Registries.ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("braritec_rpg", "legendary_spawn_blockers"));

    private LegendaryPolicy() { }

    /**
     * A null type id is never eligible.
     */
    public static boolean speciesEligible(Identifier type) { return type != null && SpecialEncounterCatalog.legendaryEligible(type.toString()); }

    /**
     * A null entity never blocks.
     */
    public static boolean blocksLegendarySpawn(Entity entity) {
        return entity != null && (RegionalBossAttachments.get(entity) != null
                || BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(entity.getType()).is(SPAWN_BLOCKERS));
    }
}
