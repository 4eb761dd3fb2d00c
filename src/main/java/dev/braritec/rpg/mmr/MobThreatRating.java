/*
 * Turns a living entity's stats, gear, abilities and world difficulty into one integer threat
 * rating on a logarithmic scale. calculate multiplies effective health, attack and a speed-based
 * delivery term by several bounded factors. It then maps that power so that REFERENCE_POWER gives
 * 1000 and each tenfold rise adds 400. attackPower falls back to per-species constants when the
 * attack attribute is missing or zero.
 */
package dev.braritec.rpg.mmr;

import dev.braritec.rpg.enemy.EnemyAbility;
import dev.braritec.rpg.enemy.EnemyProfile;
import dev.braritec.rpg.enemy.EnemyRuntime;
import dev.braritec.rpg.enemy.pillar.MeleePillarEligibility;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enderman;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.skeleton.AbstractSkeleton;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.gamerules.GameRules;

public final class MobThreatRating {
    private static final double REFERENCE_POWER = 80.0;

    private MobThreatRating() {
    }

    public static int calculate(LivingEntity mob) {
        double health = Math.max(1.0, mob.getMaxHealth());
        double armor = Math.max(0.0, value(mob, Attributes.ARMOR, mob.getArmorValue()));
        double toughness = Math.max(0.0, value(mob, Attributes.ARMOR_TOUGHNESS, 0.0));
        double attack = attackPower(mob);
        double speed = Math.max(0.01, value(mob, Attributes.MOVEMENT_SPEED, 0.10));
        // Armor and toughness scale health linearly, so 20 armor or 40 toughness each add one more
        // full health's worth. For example, 20 health with 4 armor gives 24.
        double effectiveHealth = health * (1.0 + armor / 20.0 + toughness / 40.0);
        // Speed is divided by 0.10, clamped to 0.5..4 and square-rooted, so delivery runs from
        // about 0.707 to 2. A speed of 0.25 gives sqrt(2.5) ≈ 1.58.
        double delivery = Math.sqrt(Math.max(0.5, Math.min(4.0, speed / 0.10)));
        double power = effectiveHealth * attack * delivery
                * speciesAbilityFactor(mob)
                * rpgAbilityFactor(mob)
                * meleePillarFactor(mob)
                * enchantmentFactor(mob)
                * difficultyFactor(mob);
        // Example: effective health 24, attack 3, speed 0.23 (delivery ≈ 1.517) and every factor
        // at 1 give power ≈ 109.2, ratio ≈ 1.365 and log10 ≈ 0.135, so raw ≈ 1054. The 0.01 floor
        // keeps raw at or above 1000 − 800 = 200.
        double raw = 1000.0 + 400.0 * Math.log10(Math.max(0.01, power / REFERENCE_POWER));
        // Rounds, then clamps; reaching the 4000 ceiling needs power of 80 × 10^7.5.
        return (int) Math.max(-1_000L, Math.min(4_000L, Math.round(raw)));
    }


    /**
     * The fallback is used only when the entity has no instance of the attribute; a present
     * attribute whose value is zero returns zero.
     */
    private static double value(LivingEntity entity, Holder<Attribute> attribute, double fallback) {
        return entity.getAttribute(attribute) == null ? fallback : entity.getAttributeValue(attribute);
    }

    private static double speciesAbilityFactor(LivingEntity mob) {
        if (mob instanceof EnderDragon || mob instanceof WitherBoss) {
            return 3.0;
        }
        if (mob instanceof Creeper) {
            return 1.65;
        }
        if (mob instanceof Witch) {
            return 1.50;
        }
        if (mob instanceof Blaze || mob instanceof Ghast) {
            return 1.40;
        }
        if (mob instanceof Enderman) {
            return 1.35;
        }
        if (mob instanceof AbstractSkeleton) {
            return 1.25;
        }
        return 1.0;
    }

    /**
     * Each listed ability multiplies in, so entries compound, and the product is capped at 2.0. An
     * entity with no profile gets 1.0.
     */
    private static double rpgAbilityFactor(LivingEntity mob) {
        EnemyProfile profile = EnemyRuntime.profile(mob);
        if (profile == null) {
            return 1.0;
        }
        double factor = 1.0;
        for (EnemyAbility ability : profile.abilities()) {
            factor *= switch (ability) {
                case BRUTAL_ASCENT -> 1.12;
                case OVERWHELMING_KNOCKBACK -> 1.10;
                case FIERY_STRIKE -> 1.08;
                case GRAVITY_CORE -> 1.15;
                case ALCHEMICAL_FAVOR -> 1.12;
                case CURSED_TOUCH -> 1.10;
                case LIGHTNING_DASH -> {
                    // Higher dexterity shortens the interval, which bottoms out at 50 from
                    // dexterity 25 upward. Dexterity 10 gives interval 80 and a factor of 1.12 ×
                    // sqrt(1.25) ≈ 1.252.
                    int interval = Math.max(50, 100 - profile.primaryAttributes().dexterity() * 2);
                    yield 1.12 * Math.sqrt(100.0 / interval);
                }
                case KIN_CALL -> 1.14;
                case DIMINISHING_LEGACY -> 1.0;
            };
        }
        return Math.min(2.0, factor);
    }

    private static double enchantmentFactor(LivingEntity mob) {
        int totalLevels = 0;
        for (EquipmentSlot slot : List.of(EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND, EquipmentSlot.HEAD,
                EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET)) {
            ItemStack stack = mob.getItemBySlot(slot);
            ItemEnchantments enchantments = stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
            for (Object2IntMap.Entry<Holder<Enchantment>> entry : enchantments.entrySet()) {
                totalLevels += entry.getIntValue();
            }
        }
        // Each enchantment level across the six slots adds 4%, capped at +40% by ten levels.
        // Levels 2 and 3 together give 1.20.
        return 1.0 + Math.min(0.40, totalLevels * 0.04);
    }

    /**
     * The bonus applies only when the mob is currently melee, has AI, is in a server level and mob
     * griefing is on. Every other case gets 1.0.
     */
    private static double meleePillarFactor(LivingEntity living) {
        return living instanceof Mob mob
                && MeleePillarEligibility.currentlyMelee(mob)
                && !mob.isNoAi()
                && living.level() instanceof ServerLevel level
                && level.getGameRules().get(GameRules.MOB_GRIEFING)
                ? meleePillarFactor(true)
                : meleePillarFactor(false);
    }

    static double meleePillarFactor(boolean functional) {
        return functional ? 1.08 : 1.0;
    }

    public static double attackPower(LivingEntity mob) {
        boolean bow = mob.getMainHandItem().is(Items.BOW) || mob.getOffhandItem().is(Items.BOW);
        boolean crossbow = mob.getMainHandItem().is(Items.CROSSBOW) || mob.getOffhandItem().is(Items.CROSSBOW);
        if (bow || crossbow) {
            // Dexterity adds 2.5% per point up to +45%, but only for a Zombie that has an enemy
            // profile. Dexterity 10 with a crossbow gives 5 × 1.25 = 6.25.
            EnemyProfile profile = mob instanceof Zombie ? EnemyRuntime.profile(mob) : null;
            double dexterityCadence = profile == null
                    ? 1.0
                    : 1.0 + Math.min(0.45, profile.primaryAttributes().dexterity() * 0.025);
            return (crossbow ? 5.0 : 4.0) * dexterityCadence;
        }
        double measured = value(mob, Attributes.ATTACK_DAMAGE, 0.0);
        if (measured > 0.0) {
            return measured;
        }
        if (mob instanceof EnderDragon) {
            return 10.0;
        }
        if (mob instanceof WitherBoss) {
            return 8.0;
        }
        if (mob instanceof Creeper) {
            return 12.0;
        }
        if (mob instanceof Ghast) {
            return 6.0;
        }
        if (mob instanceof Blaze) {
            return 5.0;
        }
        if (mob instanceof Witch || mob instanceof AbstractSkeleton) {
            return 4.0;
        }
        return 1.0;
    }

    /**
     * PEACEFUL cuts power by a quarter, about 400 × log10(0.75) ≈ −50 rating. HARD adds about +24.
     */
    private static double difficultyFactor(LivingEntity mob) {
        Difficulty difficulty = mob.level().getDifficulty();
        return switch (difficulty) {
            case PEACEFUL -> 0.75;
            case EASY -> 0.90;
            case NORMAL -> 1.0;
            case HARD -> 1.15;
        };
    }
}
