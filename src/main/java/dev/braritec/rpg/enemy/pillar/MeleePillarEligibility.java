/*
 * Decides which hostile mobs may use the melee pillar behaviour. A mob qualifies only if it is an
 * Enemy, does not have its movement owned by a variant, fits a single-block column and its entity
 * type is on a fixed allow-list.
 */
package dev.braritec.rpg.enemy.pillar;

import dev.braritec.rpg.creature.Variants;
import dev.braritec.rpg.enemy.EnemyCombatCapabilities;

import java.util.Set;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;

public final class MeleePillarEligibility {
    /**
     * Entity type ids are matched as full namespaced strings. Any type not listed here, including
     * modded types, is never eligible.
     */
    private static final Set<String> GOAL_DRIVEN_SINGLE_COLUMN = Set.of(
            "minecraft:bogged",
            "minecraft:cave_spider",
            "minecraft:drowned",
            "minecraft:enderman",
            "minecraft:endermite",
            "minecraft:husk",
            "minecraft:parched",
            "minecraft:silverfish",
            "minecraft:skeleton",
            "minecraft:stray",
            "minecraft:vindicator",
            "minecraft:wither_skeleton",
            "minecraft:zombie",
            "minecraft:zombie_villager",
            "minecraft:zombified_piglin");

    private MeleePillarEligibility() {
    }

    public static boolean supports(Mob mob) {
        return mob instanceof Enemy
                && !Variants.ownsMovement(mob)
                && mob.getBbWidth() <= 0.95F
                && supportsType(EntityType.getKey(mob.getType()).toString());
    }

    /**
     * Unlike supports, this also requires the mob to deal melee attack damage right now, so the
     * result can change when its capabilities change.
     */
    public static boolean currentlyMelee(Mob mob) {
        return supports(mob) && EnemyCombatCapabilities.usesMeleeAttackDamage(mob);
    }

    /**
     * Package-private, so the allow-list can be checked by type id without needing a mob instance.
     */
    static boolean supportsType(String entityTypeId) {
        return GOAL_DRIVEN_SINGLE_COLUMN.contains(entityTypeId);
    }
}
