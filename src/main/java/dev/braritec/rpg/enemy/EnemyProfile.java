/*
 * Holds an enemy's immutable combat identity: rarity, primary attributes, abilities, and an
 * optional name and title. The compact constructor enforces every rule and throws
 * IllegalArgumentException on a violation. The codec decodes into the private Serialized form and
 * then builds the profile inside a try, so bad saved data becomes a DataResult error instead of an
 * exception. Encoding copies the fields back out and always succeeds.
 */
package dev.braritec.rpg.enemy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.braritec.rpg.attributes.PrimaryAttribute;
import dev.braritec.rpg.attributes.PrimaryAttributes;

import java.util.HashSet;
import java.util.List;

/** Versioned definition of an enemy's permanent combat identity. */
public record EnemyProfile(
        int schemaVersion,
        long generationSeed,
        EnemyRarity rarity,
        PrimaryAttributes primaryAttributes,
        List<EnemyAbility> abilities,
        String proceduralName,
        String titleId,
        String origin
) {
    public static final int CURRENT_SCHEMA_VERSION = 1;

    public EnemyProfile {
        // Prevent later source mutation from changing a canonical profile.
        abilities = List.copyOf(abilities);
        // A null abilities list fails earlier, inside List.copyOf, with NullPointerException.
        // List.copyOf also rejects null elements.
        if (schemaVersion != CURRENT_SCHEMA_VERSION || rarity == null
                || primaryAttributes == null || origin == null || origin.isBlank()) {
            throw new IllegalArgumentException("Invalid enemy profile metadata");
        }
        // The list length must equal the rarity's ability slots. Comparing against a HashSet's
        // size detects duplicates: [A, A] has size 2 but the set has size 1.
        if (abilities.size() != rarity.abilitySlots()
                || new HashSet<>(abilities).size() != abilities.size()) {
            throw new IllegalArgumentException("Enemy ability count must match rarity without duplicates");
        }
        // Every unordered pair is tested once, so compatibility only needs to hold in one call
        // direction for each pair.
        for (int left = 0; left < abilities.size(); left++) {
            if (!abilities.get(left).alphaFunctional()) {
                throw new IllegalArgumentException("Enemy profile contains an unimplemented Alpha ability");
            }
            for (int right = left + 1; right < abilities.size(); right++) {
                if (!abilities.get(left).isCompatibleWith(abilities.get(right))) {
                    throw new IllegalArgumentException("Enemy profile contains incompatible abilities");
                }
            }
        }
        // Presence must match the rarity exactly. A rarity with procedural names needs a non-blank
        // name, and one without needs a blank name. The codec defaults both strings to "", so
        // decoded profiles never reach these checks with null.
        if (rarity.hasProceduralName() != !proceduralName.isBlank()) {
            throw new IllegalArgumentException("Procedural name presence does not match rarity");
        }
        if (rarity.hasTitle() != !titleId.isBlank()) {
            throw new IllegalArgumentException("Title presence does not match rarity");
        }
        // The summed budget must lie in 0..20.
        long attributeBudget = primaryAttributes.totalPoints();
        if (attributeBudget < 0 || attributeBudget > 20) {
            throw new IllegalArgumentException("Enemy attribute budget is outside the configurable range");
        }
        // No single attribute may exceed 20.
        for (PrimaryAttribute attribute : PrimaryAttribute.values()) {
            if (primaryAttributes.value(attribute) > 20) {
                throw new IllegalArgumentException("Enemy primary attribute exceeds the Alpha cap");
            }
        }
    }

    /** Returns the identity line, or an empty string when there is no procedural name. */
    public String identityText() {
        // With a name and a title this gives "name — title". A title without a name still gives
        // "".
        if (proceduralName.isBlank()) return "";
        return titleId.isBlank() ? proceduralName : proceduralName + " \u2014 " + titleId;
    }

    // Persistence form so decoded data is validated into a DataResult instead of throwing.
    private record Serialized(
            int schemaVersion,
            long generationSeed,
            EnemyRarity rarity,
            PrimaryAttributes primaryAttributes,
            List<EnemyAbility> abilities,
            String proceduralName,
            String titleId,
            String origin
    ) {
        /**
         * Only IllegalArgumentException becomes a DataResult error; any other exception from
         * construction propagates.
         */
        private DataResult<EnemyProfile> toValidatedProfile() {
            try {
                return DataResult.success(new EnemyProfile(schemaVersion, generationSeed, rarity,
                        primaryAttributes, abilities, proceduralName, titleId, origin));
            } catch (IllegalArgumentException exception) {
                return DataResult.error(exception::getMessage);
            }
        }

        private static Serialized from(EnemyProfile profile) {
            return new Serialized(profile.schemaVersion(), profile.generationSeed(), profile.rarity(),
                    profile.primaryAttributes(), profile.abilities(), profile.proceduralName(),
                    profile.titleId(), profile.origin());
        }
    }

    /**
     * The schema version must equal CURRENT_SCHEMA_VERSION exactly. The name and title default to
     * "" when absent, and origin is required.
     */
    private static final Codec<Serialized> SERIALIZED_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.intRange(CURRENT_SCHEMA_VERSION, CURRENT_SCHEMA_VERSION).fieldOf("schema_version").forGetter(Serialized::schemaVersion),
            Codec.LONG.fieldOf("generation_seed").forGetter(Serialized::generationSeed),
            EnemyRarity.CODEC.fieldOf("rarity").forGetter(Serialized::rarity),
            PrimaryAttributes.CODEC.fieldOf("primary_attributes").forGetter(Serialized::primaryAttributes),
            EnemyAbility.CODEC.listOf().fieldOf("abilities").forGetter(Serialized::abilities),
            Codec.STRING.optionalFieldOf("procedural_name", "").forGetter(Serialized::proceduralName),
            Codec.STRING.optionalFieldOf("title_id", "").forGetter(Serialized::titleId),
            Codec.STRING.fieldOf("origin").forGetter(Serialized::origin)
    ).apply(instance, Serialized::new));

    /**
     * flatXmap lets decoding fail through validation, while encoding wraps the existing fields in
     * a success.
     */
    public static final Codec<EnemyProfile> CODEC = SERIALIZED_CODEC.flatXmap(
            Serialized::toValidatedProfile,
            profile -> DataResult.success(Serialized.from(profile))
    );
}
