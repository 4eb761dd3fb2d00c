/*
 * Holds the persisted primary-attribute profile of a neutral mob and enforces its rules. Both
 * direct construction and decoding pass through the compact constructor. The codec decodes into
 * the unchecked Serialized record and then builds the real record, so bad saved data becomes a
 * DataResult error instead of an exception.
 */
package dev.braritec.rpg.neutral;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.braritec.rpg.attributes.PrimaryAttribute;
import dev.braritec.rpg.attributes.PrimaryAttributes;

/** Datos persistentes canónicos de las estadísticas primarias de un mob neutral. */
public record NeutralMobProfile(
        int schemaVersion,
        long generationSeed,
        int attributeBudget,
        PrimaryAttributes primaryAttributes,
        String origin
) {
    public static final int CURRENT_SCHEMA_VERSION = 1;
    /**
     * Only schema version 1 and budgets from 0 to 20 decode; any other value fails here, before
     * the constructor runs.
     */
    private static final Codec<Serialized> SERIALIZED_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.intRange(1, CURRENT_SCHEMA_VERSION).fieldOf("schema_version").forGetter(Serialized::schemaVersion),
            Codec.LONG.fieldOf("generation_seed").forGetter(Serialized::generationSeed),
            Codec.intRange(0, 20).fieldOf("attribute_budget").forGetter(Serialized::attributeBudget),
            PrimaryAttributes.CODEC.fieldOf("primary_attributes").forGetter(Serialized::primaryAttributes),
            Codec.STRING.fieldOf("origin").forGetter(Serialized::origin)
    ).apply(instance, Serialized::new));

    /**
     * Decoding turns a constructor rejection into an error result. Encoding always succeeds,
     * because every existing instance has already passed validation.
     */
    public static final Codec<NeutralMobProfile> CODEC = SERIALIZED_CODEC.flatXmap(
            Serialized::toValidatedProfile,
            profile -> DataResult.success(Serialized.from(profile))
    );

    /**
     * A profile needs the current schema, non-null attributes, a non-blank origin and a budget
     * from 0 to 20.
     */
    public NeutralMobProfile {
        if (schemaVersion != CURRENT_SCHEMA_VERSION || primaryAttributes == null
                || origin == null || origin.isBlank() || !isSupportedBudget(attributeBudget)) {
            throw new IllegalArgumentException("Invalid neutral mob profile metadata");
        }
        // The allocation must spend the budget exactly. For example, a budget of 6 with attribute
        // points 3+2+1 passes, but 3+2+2 throws.
        if (primaryAttributes.totalPoints() != attributeBudget) {
            throw new IllegalArgumentException("Neutral attribute allocation does not match its budget");
        }
        // Each attribute is also capped at 20 on its own.
        for (PrimaryAttribute attribute : PrimaryAttribute.values()) {
            if (primaryAttributes.value(attribute) > 20) {
                throw new IllegalArgumentException("Neutral primary attribute exceeds the Alpha cap");
            }
        }
    }

    /**
     * Takes a long so that callers can check a value before it is narrowed to int.
     */
    public static boolean isSupportedBudget(long budget) {
        return budget >= 0L && budget <= 20L;
    }

    private record Serialized(
            int schemaVersion,
            long generationSeed,
            int attributeBudget,
            PrimaryAttributes primaryAttributes,
            String origin
    ) {
        private DataResult<NeutralMobProfile> toValidatedProfile() {
            try {
                return DataResult.success(new NeutralMobProfile(
                        this.schemaVersion,
                        this.generationSeed,
                        this.attributeBudget,
                        this.primaryAttributes,
                        this.origin
                ));
            } catch (IllegalArgumentException exception) {
                return DataResult.error(exception::getMessage);
            }
        }

        private static Serialized from(NeutralMobProfile profile) {
            return new Serialized(
                    profile.schemaVersion(),
                    profile.generationSeed(),
                    profile.attributeBudget(),
                    profile.primaryAttributes(),
                    profile.origin()
            );
        }
    }
}
