/*
 * Holds a player's seven non-negative primary attribute values as an immutable record. It has a
 * codec for saving, lookup by PrimaryAttribute, an overflow-free total, and one-point increments
 * that return a new record. Every way of building one, decoding included, passes through the
 * compact constructor's non-negative check.
 */
package dev.braritec.rpg.attributes;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.ExtraCodecs;

/**
 * Valores canónicos de atributos. El record es inmutable y serializable
 * mediante {@link #CODEC}.
 */
public record PrimaryAttributes(
    int strength,
    int vitality,
    int dexterity,
    int agility,
    int willpower,
    int intelligence,
    int luck
) {
    /**
     * Every field is optional and defaults to 0, so saved data missing a field such as
     * intelligence still decodes; NON_NEGATIVE_INT rejects negative values.
     */
    public static final Codec<PrimaryAttributes> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        ExtraCodecs.NON_NEGATIVE_INT.optionalFieldOf("strength", 0).forGetter(PrimaryAttributes::strength),
        ExtraCodecs.NON_NEGATIVE_INT.optionalFieldOf("vitality", 0).forGetter(PrimaryAttributes::vitality),
        ExtraCodecs.NON_NEGATIVE_INT.optionalFieldOf("dexterity", 0).forGetter(PrimaryAttributes::dexterity),
        ExtraCodecs.NON_NEGATIVE_INT.optionalFieldOf("agility", 0).forGetter(PrimaryAttributes::agility),
        ExtraCodecs.NON_NEGATIVE_INT.optionalFieldOf("willpower", 0).forGetter(PrimaryAttributes::willpower),
        ExtraCodecs.NON_NEGATIVE_INT.optionalFieldOf("intelligence", 0).forGetter(PrimaryAttributes::intelligence),
        ExtraCodecs.NON_NEGATIVE_INT.optionalFieldOf("luck", 0).forGetter(PrimaryAttributes::luck)
    ).apply(instance, PrimaryAttributes::new));

    /**
     * One shared all-zero instance, which works because the record is immutable.
     */
    private static final PrimaryAttributes EMPTY = new PrimaryAttributes(0, 0, 0, 0, 0, 0, 0);

    /**
     * Takes every value except intelligence, which it sets to 0. Luck stays the last argument, so
     * positional callers must not treat the sixth value as intelligence.
     */
    public PrimaryAttributes(int strength, int vitality, int dexterity, int agility, int willpower, int luck) {
        this(strength, vitality, dexterity, agility, willpower, 0, luck);
    }

    /**
     * Rejects any negative value with IllegalArgumentException. There is no upper bound here, so
     * values above MAX_PRIMARY_ATTRIBUTE are accepted.
     */
    public PrimaryAttributes {
        if (strength < 0
            || vitality < 0
            || dexterity < 0
            || agility < 0
            || willpower < 0
            || intelligence < 0
            || luck < 0) {
            throw new IllegalArgumentException("Primary attributes cannot be negative");
        }
    }

    public static PrimaryAttributes empty() {
        return EMPTY;
    }

    /**
     * The switch covers every constant, so a constant added to PrimaryAttribute without a case
     * here will not compile.
     */
    public int value(PrimaryAttribute attribute) {
        return switch (attribute) {
            case STRENGTH -> strength;
            case VITALITY -> vitality;
            case DEXTERITY -> dexterity;
            case AGILITY -> agility;
            case WILLPOWER -> willpower;
            case INTELLIGENCE -> intelligence;
            case LUCK -> luck;
        };
    }

    /**
     * Casting the first term to long makes the whole sum long, so seven values near
     * Integer.MAX_VALUE cannot overflow.
     */
    public long totalPoints() {
        return (long) strength + vitality + dexterity + agility + willpower + intelligence + luck;
    }

    /**
     * Copies the record with one field raised by one. Math.incrementExact throws
     * ArithmeticException at Integer.MAX_VALUE instead of wrapping to a negative.
     */
    public PrimaryAttributes increment(PrimaryAttribute attribute) {
        return switch (attribute) {
            case STRENGTH -> new PrimaryAttributes(
                Math.incrementExact(strength), vitality, dexterity, agility, willpower, intelligence, luck);
            case VITALITY -> new PrimaryAttributes(
                strength, Math.incrementExact(vitality), dexterity, agility, willpower, intelligence, luck);
            case DEXTERITY -> new PrimaryAttributes(
                strength, vitality, Math.incrementExact(dexterity), agility, willpower, intelligence, luck);
            case AGILITY -> new PrimaryAttributes(
                strength, vitality, dexterity, Math.incrementExact(agility), willpower, intelligence, luck);
            case WILLPOWER -> new PrimaryAttributes(
                strength, vitality, dexterity, agility, Math.incrementExact(willpower), intelligence, luck);
            case INTELLIGENCE -> new PrimaryAttributes(
                strength, vitality, dexterity, agility, willpower, Math.incrementExact(intelligence), luck);
            case LUCK -> new PrimaryAttributes(
                strength, vitality, dexterity, agility, willpower, intelligence, Math.incrementExact(luck));
        };
    }
}
