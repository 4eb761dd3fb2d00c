/*
 * Turns an enemy's primary attributes into vanilla attribute modifiers on a living entity, and
 * removes them again. The public apply derives stats from the server's attribute balance, then
 * writes one permanent modifier per stat under a fixed identifier. Because each write replaces the
 * modifier with that identifier, reapplying updates the values rather than stacking them. clear
 * removes the same identifiers, so the two methods must always list the same attribute and
 * identifier pairs.
 */
package dev.braritec.rpg.enemy;

import dev.braritec.rpg.attributes.DerivedStats;
import dev.braritec.rpg.attributes.PrimaryAttributes;
import dev.braritec.rpg.attributes.RpgAttributeRules;
import dev.braritec.rpg.config.RpgServerConfig;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class EnemyAttributeEffects {
    /**
     * Each identifier names exactly one modifier slot. Renaming one would leave the modifiers
     * already saved on existing entities under the old name, where neither apply nor clear can
     * reach them.
     */
    private static final Identifier STRENGTH = id("enemy_strength_attack_damage");
    private static final Identifier VITALITY = id("enemy_vitality_max_health");
    private static final Identifier DEXTERITY = id("enemy_dexterity_attack_speed");
    private static final Identifier AGILITY = id("enemy_agility_movement_speed");
    /**
     * Agility drives both movement and flying speed, so it needs a second identifier for the
     * second attribute instance.
     */
    private static final Identifier AGILITY_FLYING = id("enemy_agility_flying_speed");
    private static final Identifier WILLPOWER = id("enemy_willpower_knockback_resistance");
    private static final Identifier LUCK = id("enemy_luck");

    private EnemyAttributeEffects() {
    }

    public static void apply(LivingEntity enemy, EnemyProfile profile, boolean healNewEntity) {
        apply(enemy, profile.primaryAttributes(), healNewEntity);
    }

    public static void apply(LivingEntity entity, PrimaryAttributes attributes, boolean healNewEntity) {
        RpgServerConfig.AttributeBalance balance = EnemyRuntime.config(entity.level().getServer()).attributes();
        DerivedStats stats = RpgAttributeRules.derive(attributes, balance);
        // Strength and dexterity bonuses use ADD_MULTIPLIED_BASE, so they are fractions of the
        // base value: a bonus of 0.25 on base attack damage 4 adds 1.
        apply(entity, Attributes.ATTACK_DAMAGE, STRENGTH, stats.attackDamageBonus(),
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        apply(entity, Attributes.MAX_HEALTH, VITALITY, stats.maxHealthBonus(), AttributeModifier.Operation.ADD_VALUE);
        apply(entity, Attributes.ATTACK_SPEED, DEXTERITY, stats.attackSpeedBonus(),
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        // The movement speed percent becomes a base multiplier: 15 becomes 0.15, which scales base
        // speed by 1.15. Flying speed receives the same fraction.
        apply(entity, Attributes.MOVEMENT_SPEED, AGILITY, stats.movementSpeedPercent() / 100.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        apply(entity, Attributes.FLYING_SPEED, AGILITY_FLYING, stats.movementSpeedPercent() / 100.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        // The resistance percent becomes a flat addition: 30 adds 0.3 knockback resistance.
        apply(entity, Attributes.KNOCKBACK_RESISTANCE, WILLPOWER, stats.resistance() / 100.0,
                AttributeModifier.Operation.ADD_VALUE);
        apply(entity, Attributes.LUCK, LUCK, stats.luckBonus(), AttributeModifier.Operation.ADD_VALUE);
        // Healing runs after the max health modifier, so a new entity starts at its raised
        // maximum. Existing entities keep their current health.
        if (healNewEntity) {
            entity.setHealth(entity.getMaxHealth());
        }
    }

    public static void clear(LivingEntity entity) {
        clear(entity, Attributes.ATTACK_DAMAGE, STRENGTH);
        clear(entity, Attributes.MAX_HEALTH, VITALITY);
        clear(entity, Attributes.ATTACK_SPEED, DEXTERITY);
        clear(entity, Attributes.MOVEMENT_SPEED, AGILITY);
        clear(entity, Attributes.FLYING_SPEED, AGILITY_FLYING);
        clear(entity, Attributes.KNOCKBACK_RESISTANCE, WILLPOWER);
        clear(entity, Attributes.LUCK, LUCK);
    }

    /**
     * Entities without the attribute, such as mobs with no flying speed, are skipped. A zero
     * amount leaves no modifier at all.
     */
    private static void apply(
            LivingEntity entity,
            Holder<Attribute> attribute,
            Identifier id,
            double amount,
            AttributeModifier.Operation operation
    ) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance == null) {
            return;
        }
        // Removing first means a stat that dropped to zero also loses its old modifier instead of
        // keeping a stale value.
        instance.removeModifier(id);
        if (amount != 0.0) {
            instance.addOrReplacePermanentModifier(new AttributeModifier(id, amount, operation));
        }
    }

    private static void clear(LivingEntity entity, Holder<Attribute> attribute, Identifier id) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) {
            instance.removeModifier(id);
        }
    }

    /**
     * All modifier identifiers share the braritec_rpg namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("braritec_rpg", path);
    }
}
