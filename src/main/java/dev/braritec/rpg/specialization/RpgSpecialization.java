/*
 * Lists the selectable combat paths, each with a string id used for saving, network sync and
 * translation keys. requirementsMet gates each path on the sum of one pair of primary attributes.
 */
package dev.braritec.rpg.specialization;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import dev.braritec.rpg.attributes.PrimaryAttributes;

import java.util.Arrays;
import java.util.Optional;

public enum RpgSpecialization {
    NONE("none"),
    VANGUARD("vanguard"),
    RANGER("ranger"),
    SAGE("sage");

    public static final int REQUIRED_COMBINED_POINTS = 10;
    /**
     * Decoding an unknown id produces an error result instead of silently falling back to NONE;
     * encoding writes the id.
     */
    public static final Codec<RpgSpecialization> CODEC = Codec.STRING.comapFlatMap(
            id -> fromId(id).map(DataResult::success)
                    .orElseGet(() -> DataResult.error(() -> "Unknown RPG specialization: " + id)),
            RpgSpecialization::id);
    private final String id;

    RpgSpecialization(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public String translationKey() {
        return "specialization.braritec_rpg." + id;
    }

    public boolean requirementsMet(PrimaryAttributes attributes) {
        return switch (this) {
            case NONE -> true;
            // Example: strength 6 and vitality 4 sum to 10, which meets the threshold; each path
            // sums its own pair of attributes.
            case VANGUARD -> attributes.strength() + attributes.vitality() >= REQUIRED_COMBINED_POINTS;
            case RANGER -> attributes.dexterity() + attributes.agility() >= REQUIRED_COMBINED_POINTS;
            case SAGE -> attributes.intelligence() + attributes.willpower() >= REQUIRED_COMBINED_POINTS;
        };
    }

    public static Optional<RpgSpecialization> fromId(String id) {
        // Performs a linear search by id; an unknown or null id yields an empty Optional.
        return Arrays.stream(values()).filter(value -> value.id.equals(id)).findFirst();
    }
}
