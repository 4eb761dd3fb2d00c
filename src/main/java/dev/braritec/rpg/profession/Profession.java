/*
 * Lists every profession a player can learn. The declaration order is part of the saved data:
 * ProfessionMasteryData uses bit i for values()[i] in its active and paused masks, and the first
 * seven constants are the core professions that old documents stored as flat experience values
 * (mining, smithing, cooking, alchemy, agriculture, fishing, engineering). New professions are only
 * ever appended. Each constant serializes as its lower-case name, which is also the key of its
 * entry in the saved professions object, its icon item suffix and its advancement path.
 */
package dev.braritec.rpg.profession;

import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.util.StringRepresentable;

public enum Profession implements StringRepresentable {
    MINING,
    SMITHING,
    COOKING,
    ALCHEMY,
    AGRICULTURE,
    FISHING,
    ENGINEERING,
    EXPLORATION,
    WOODWORKING,
    CONSTRUCTION,
    ENCHANTING,
    HUSBANDRY,
    TAMING,
    TRADING,
    LOGISTICS,
    BOTANY,
    BEEKEEPING,
    ARCHAEOLOGY,
    MEDICINE,
    TRACKING,
    TAILORING,
    RESONANCE_ARTIFICE,
    SCRIBING,
    NAVIGATION,
    AVIATION,
    PYROTECHNICS,
    POTTERY,
    ARTISTRY,
    MUSIC,
    SETTLEMENT_MANAGEMENT,
    INVESTIGATION,
    ASTRONOMY;

    /**
     * Serialized ids in declaration order, built once so lookups from saved data and packets do
     * not scan the constants.
     */
    private static final Map<String, Profession> BY_ID = Stream.of(values())
            .collect(Collectors.toUnmodifiableMap(Profession::getSerializedName, Function.identity()));

    private final String id;

    Profession() {
        this.id = name().toLowerCase(Locale.ROOT);
    }

    /**
     * Resolves a serialized id. Unknown ids, including ids of professions removed from the game
     * that saved data may still hold, give null so callers can keep or drop them as they choose.
     */
    public static Profession byId(String id) {
        return id == null ? null : BY_ID.get(id);
    }

    @Override
    public String getSerializedName() {
        return id;
    }

    /** The display name of the profession. */
    public String translationKey() {
        return "profession.braritec_rpg." + id;
    }

    /** The one-line description of what the profession's levels improve. */
    public String benefitTranslationKey() {
        return "profession.braritec_rpg." + id + ".benefit";
    }
}
