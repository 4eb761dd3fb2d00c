/*
 * Holds the entity-type id lists that decide neutral behaviour. isNeutral uses the broader list
 * and decides whether a converted mob keeps its profile. receivesDedicatedProfile uses the
 * narrower list, which has no monster types, and decides whether a spawning mob may get one.
 * Lookups go through the entity type's registry id; an unregistered type matches neither list.
 */
package dev.braritec.rpg.neutral;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Monster;

/** Identifica mobs elegibles para las estadísticas RPG de aparición natural. */
public final class NeutralMobTypes {
    /**
     * Also includes Monster types such as enderman and piglin. These count as neutral for
     * conversion but never receive a profile at spawn.
     */
    private static final Set<String> NEUTRAL_TYPES = Set.of(
            "braritec_rpg:werewolf",
            "braritec_rpg:crab",
            "braritec_rpg:parrotfish",
            "braritec_rpg:beaver",
            "braritec_rpg:weaver_spider",
            "braritec_rpg:compost_beetle",
            "minecraft:bee",
            "minecraft:dolphin",
            "minecraft:enderman",
            "minecraft:goat",
            "minecraft:iron_golem",
            "minecraft:llama",
            "minecraft:nautilus",
            "minecraft:panda",
            "minecraft:piglin",
            "minecraft:polar_bear",
            "minecraft:spider",
            "minecraft:trader_llama",
            "minecraft:wolf",
            "minecraft:zombie_nautilus",
            "minecraft:zombified_piglin"
    );

    private static final Set<String> ADDITIONAL_NON_MONSTER_TYPES = Set.of(
            // Tipos que no son Monster y reciben un perfil neutral propio.
            "braritec_rpg:werewolf",
            "braritec_rpg:crab",
            "braritec_rpg:parrotfish",
            "braritec_rpg:beaver",
            "braritec_rpg:weaver_spider",
            "braritec_rpg:compost_beetle",
            "minecraft:bee",
            "minecraft:dolphin",
            "minecraft:goat",
            "minecraft:iron_golem",
            "minecraft:llama",
            "minecraft:nautilus",
            "minecraft:panda",
            "minecraft:polar_bear",
            "minecraft:trader_llama",
            "minecraft:wolf",
            "minecraft:zombie_nautilus"
    );

    private NeutralMobTypes() {
    }

    /**
     * Returns false when the type has no registry id.
     */
    public static boolean isNeutral(Mob mob) {
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType());
        return id != null && isNeutralTypeId(id.toString());
    }

    /**
     * Indica si el mob, sin ser `Monster`, pertenece a los tipos que reciben un
     * perfil neutral propio.
     */
    public static boolean receivesDedicatedProfile(Mob mob) {
        // Both conditions must hold: the mob is not a Monster instance and its id is in the second
        // list.
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType());
        return id != null
                && !(mob instanceof Monster)
                && receivesDedicatedProfile(id.toString());
    }

    static boolean isNeutralTypeId(String entityTypeId) {
        return NEUTRAL_TYPES.contains(entityTypeId);
    }

    static boolean receivesDedicatedProfile(String entityTypeId) {
        return ADDITIONAL_NON_MONSTER_TYPES.contains(entityTypeId);
    }
}
