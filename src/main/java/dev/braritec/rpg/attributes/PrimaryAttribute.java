/*
 * Lists the seven primary attributes, each with a lowercase id used for lookup and to build its
 * translation keys.
 */
package dev.braritec.rpg.attributes;

import java.util.Arrays;
import java.util.Optional;

/**
 * Atributos primarios finitos del RPG.
 */
public enum PrimaryAttribute {
    STRENGTH("strength"),
    VITALITY("vitality"),
    DEXTERITY("dexterity"),
    AGILITY("agility"),
    WILLPOWER("willpower"),
    INTELLIGENCE("intelligence"),
    LUCK("luck");

    private final String id;

    PrimaryAttribute(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /**
     * Keys extend one base key: LUCK gives attribute.braritec_rpg.luck, plus .short and .tooltip
     * variants.
     */
    public String translationKey() {
        return "attribute.braritec_rpg." + id;
    }

    public String shortTranslationKey() {
        return translationKey() + ".short";
    }

    public String tooltipTranslationKey() {
        return translationKey() + ".tooltip";
    }

    /**
     * Null or unknown ids give an empty Optional; matching is exact and case-sensitive.
     */
    public static Optional<PrimaryAttribute> fromId(String id) {
        if (id == null) {
            return Optional.empty();
        }
        return Arrays.stream(values()).filter(attribute -> attribute.id.equals(id)).findFirst();
    }
}
