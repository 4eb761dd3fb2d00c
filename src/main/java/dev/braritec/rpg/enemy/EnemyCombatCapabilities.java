/*
 * Classifies mobs by registry id string for combat checks. The Mob overloads turn the entity type
 * into its "namespace:path" key and delegate to package-private string overloads that do the set
 * lookups. The direct-hit check depends only on the type. The melee check also looks at held
 * items, so its answer can change when a mob swaps equipment. Both sets must use the full key
 * form, for example "minecraft:zombie", or lookups never match.
 */
package dev.braritec.rpg.enemy;

import java.util.Set;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Items;

/** Entity type allowlists for combat-related capability checks. */
public final class EnemyCombatCapabilities {
    /** Mobs with a direct-impact attack path. */
    private static final Set<String> DIRECT_IMPACT = Set.of(
            "minecraft:bee",
            "minecraft:blaze",
            "minecraft:bogged",
            "minecraft:cave_spider",
            "minecraft:creaking",
            "minecraft:dolphin",
            "minecraft:drowned",
            "minecraft:elder_guardian",
            "minecraft:enderman",
            "minecraft:endermite",
            "minecraft:giant",
            "minecraft:goat",
            "minecraft:guardian",
            "minecraft:hoglin",
            "minecraft:husk",
            "minecraft:illusioner",
            "minecraft:iron_golem",
            "minecraft:llama",
            "minecraft:nautilus",
            "minecraft:parched",
            "minecraft:panda",
            "minecraft:phantom",
            "minecraft:piglin",
            "minecraft:piglin_brute",
            "minecraft:pillager",
            "minecraft:polar_bear",
            "minecraft:ravager",
            "minecraft:shulker",
            "minecraft:silverfish",
            "minecraft:skeleton",
            "minecraft:spider",
            "minecraft:stray",
            "minecraft:trader_llama",
            "minecraft:vex",
            "minecraft:vindicator",
            "minecraft:warden",
            "minecraft:witch",
            "minecraft:wither_skeleton",
            "minecraft:wolf",
            "minecraft:zoglin",
            "minecraft:zombie",
            "minecraft:zombie_nautilus",
            "minecraft:zombie_villager",
            "minecraft:zombified_piglin"
    );
    /** Mobs whose attacks deal melee attack damage. */
    private static final Set<String> MELEE_ATTACK_DAMAGE = Set.of(
            "minecraft:bee",
            "minecraft:bogged",
            "minecraft:cave_spider",
            "minecraft:creaking",
            "minecraft:dolphin",
            "minecraft:drowned",
            "minecraft:enderman",
            "minecraft:endermite",
            "minecraft:giant",
            "minecraft:goat",
            "minecraft:hoglin",
            "minecraft:husk",
            "minecraft:iron_golem",
            "minecraft:nautilus",
            "minecraft:panda",
            "minecraft:parched",
            "minecraft:phantom",
            "minecraft:piglin",
            "minecraft:piglin_brute",
            "minecraft:polar_bear",
            "minecraft:ravager",
            "minecraft:silverfish",
            "minecraft:skeleton",
            "minecraft:spider",
            "minecraft:stray",
            "minecraft:vex",
            "minecraft:vindicator",
            "minecraft:warden",
            "minecraft:wither_skeleton",
            "minecraft:wolf",
            "minecraft:zoglin",
            "minecraft:zombie",
            "minecraft:zombie_nautilus",
            "minecraft:zombie_villager",
            "minecraft:zombified_piglin"
    );
    /**
     * These types appear in the melee set but count as melee only while they hold no bow in either
     * hand.
     */
    private static final Set<String> SKELETON_BOW_USERS = Set.of(
            "minecraft:bogged",
            "minecraft:parched",
            "minecraft:skeleton",
            "minecraft:stray",
            "minecraft:wither_skeleton"
    );

    private EnemyCombatCapabilities() {
    }

    /**
     * Depends only on the entity type; held items are ignored.
     */
    public static boolean canTriggerDirectHitAbilities(Mob mob) {
        return canTriggerDirectHitAbilities(EntityType.getKey(mob.getType()).toString());
    }

    /** Returns whether the mob currently attacks with melee attack damage. */
    public static boolean usesMeleeAttackDamage(Mob mob) {
        // Only bow and trident are checked; any other item leaves the result to the type lookup.
        String entityTypeId = EntityType.getKey(mob.getType()).toString();
        return usesMeleeAttackDamage(
                entityTypeId,
                mob.getMainHandItem().is(Items.BOW),
                mob.getOffhandItem().is(Items.BOW),
                mob.getMainHandItem().is(Items.TRIDENT)
        );
    }

    /**
     * The string overloads let callers check a type id without a live entity.
     */
    static boolean canTriggerDirectHitAbilities(String entityTypeId) {
        return DIRECT_IMPACT.contains(entityTypeId);
    }

    static boolean usesMeleeAttackDamage(String entityTypeId) {
        return MELEE_ATTACK_DAMAGE.contains(entityTypeId);
    }

    /**
     * Rules are checked in order. An unlisted type is false. A skeleton-type mob with a bow in
     * either hand is false. A drowned with a trident in its main hand is false. Everything else
     * that is listed is true. For example, a stray with a bow only in its offhand is false. A
     * drowned holding a trident only in its offhand is true.
     */
    static boolean usesMeleeAttackDamage(String entityTypeId, boolean bowMainHand, boolean bowOffhand, boolean tridentMainHand) {
        if (!usesMeleeAttackDamage(entityTypeId)) return false;
        if (SKELETON_BOW_USERS.contains(entityTypeId) && (bowMainHand || bowOffhand)) return false;
        // Only drowned is tested for a trident; other listed types holding one still count as
        // melee.
        return !"minecraft:drowned".equals(entityTypeId) || !tridentMainHand;
    }
}
