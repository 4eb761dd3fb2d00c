/*
 * Holds the formulas that turn primary attributes into effect amounts. Most come in pairs: one
 * form uses AttributeBalance.defaults(), and the other takes a server balance, which is the form
 * PlayerAttributeEffects calls. derive scales the raw attribute values. The block, thirst, charge
 * and resonance formulas first cap the attribute at MAX_PRIMARY_ATTRIBUTE.
 */
package dev.braritec.rpg.attributes;

import dev.braritec.rpg.config.RpgServerConfig;

import java.util.Objects;

/**
 * Fórmulas centrales que derivan efectos a partir de los atributos primarios.
 */
public final class RpgAttributeRules {
    /**
     * The upper bound used by capped and by the Intelligence range check in
     * IntelligenceExperienceRules.
     */
    public static final int MAX_PRIMARY_ATTRIBUTE = 20;

    /**
     * Per-point rates, with percentages given in percent rather than as fractions. The charge and
     * resonance rates are read directly below instead of from the balance.
     */
    public static final double DAMAGE_PER_STRENGTH = 0.0150;
    public static final double HEALTH_PER_VITALITY = 1.5000;
    public static final double ATTACK_SPEED_PER_DEXTERITY = 0.0075;
    public static final double PHYSICAL_CHARGE_PERCENT_PER_DEXTERITY = 0.50;
    public static final double RESONANCE_DAMAGE_PERCENT_PER_INTELLIGENCE = 0.50;
    public static final double MOVEMENT_PERCENT_PER_AGILITY = 0.75;
    public static final double RESISTANCE_PER_WILLPOWER = 1.0000;
    public static final double KNOCKBACK_PERCENT_PER_RESISTANCE = 1.0000;
    public static final double EXPERIENCE_PERCENT_PER_INTELLIGENCE = 1.0000;
    public static final double LUCK_PER_LUCK = 0.2500;
    public static final double BLOCK_BREAK_SPEED_PERCENT_PER_STRENGTH = 1.5000;
    public static final double BLOCK_INTERACTION_RANGE_PER_DEXTERITY = 0.0250;

    /**
     * The minimum drain floors thirst drain, so Vitality can cut thirst by at most 20 percent.
     */
    public static final int THIRST_SAVING_PERCENT_PER_VITALITY = 1;
    public static final int MINIMUM_THIRST_DRAIN_PERCENT = 80;

    private RpgAttributeRules() {
    }

    public static DerivedStats derive(PrimaryAttributes attributes) {
        return derive(attributes, RpgServerConfig.AttributeBalance.defaults());
    }

    /**
     * No cap is applied here: each field is the raw attribute times its balance rate. Vitality 30
     * at 1.5 health per point gives 45, even though the capped formulas stop counting at 20.
     */
    public static DerivedStats derive(
        PrimaryAttributes attributes,
        RpgServerConfig.AttributeBalance balance
    ) {
        Objects.requireNonNull(attributes, "attributes");
        Objects.requireNonNull(balance, "balance");
        return new DerivedStats(
            attributes.strength() * balance.damagePerStrength(),
            attributes.vitality() * balance.healthPerVitality(),
            attributes.dexterity() * balance.attackSpeedPerDexterity(),
            attributes.agility() * balance.movementPercentPerAgility(),
            attributes.willpower() * balance.resistancePerWillpower(),
            attributes.intelligence() * balance.experiencePercentPerIntelligence(),
            attributes.luck() * balance.luckPerLuck()
        );
    }

    public static double blockBreakSpeedPercent(PrimaryAttributes attributes) {
        return blockBreakSpeedPercent(attributes, RpgServerConfig.AttributeBalance.defaults());
    }

    /**
     * Strength 10 at 1.5 percent per point gives 15 percent; Strength 40 counts as 20 and gives
     * 30.
     */
    public static double blockBreakSpeedPercent(
        PrimaryAttributes attributes,
        RpgServerConfig.AttributeBalance balance
    ) {
        return capped(Objects.requireNonNull(attributes, "attributes").strength())
            * Objects.requireNonNull(balance, "balance").blockBreakSpeedPercentPerStrength();
    }

    public static double blockInteractionRangeBonus(PrimaryAttributes attributes) {
        return blockInteractionRangeBonus(attributes, RpgServerConfig.AttributeBalance.defaults());
    }

    public static double blockInteractionRangeBonus(
        PrimaryAttributes attributes,
        RpgServerConfig.AttributeBalance balance
    ) {
        return capped(Objects.requireNonNull(attributes, "attributes").dexterity())
            * Objects.requireNonNull(balance, "balance").blockInteractionRangePerDexterity();
    }

    public static int thirstDrainPercent(PrimaryAttributes attributes) {
        return thirstDrainPercent(attributes, RpgServerConfig.AttributeBalance.defaults());
    }

    public static int thirstDrainPercent(
        PrimaryAttributes attributes,
        RpgServerConfig.AttributeBalance balance
    ) {
        // At 1 percent saving per point, Vitality 15 gives 85 and Vitality 20 or more gives 80. A
        // rate of 2 would reach 60 at Vitality 20, but the drain is floored at 80.
        int saving = capped(Objects.requireNonNull(attributes, "attributes").vitality())
            * Objects.requireNonNull(balance, "balance").thirstSavingPercentPerVitality();
        return Math.max(MINIMUM_THIRST_DRAIN_PERCENT, 100 - saving);
    }

    /**
     * Dexterity 12 gives 6.0 percent; above 20 it stays at 10.0.
     */
    public static double physicalChargeSpeedPercent(PrimaryAttributes attributes) {
        return capped(Objects.requireNonNull(attributes, "attributes").dexterity())
            * PHYSICAL_CHARGE_PERCENT_PER_DEXTERITY;
    }

    public static double resonanceDamagePercent(PrimaryAttributes attributes) {
        return capped(Objects.requireNonNull(attributes, "attributes").intelligence())
            * RESONANCE_DAMAGE_PERCENT_PER_INTELLIGENCE;
    }

    /**
     * Caps only from above; negative values never arrive, because PrimaryAttributes rejects them.
     */
    private static int capped(int value) {
        return Math.min(value, MAX_PRIMARY_ATTRIBUTE);
    }
}
