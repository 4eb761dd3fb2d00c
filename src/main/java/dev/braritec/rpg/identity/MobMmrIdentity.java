/*
 * Holds the server-side proper-name record for a mob that reached the naming threshold: the seed
 * the name came from, the name itself and the MMR at assignment. Every instance passes through the
 * compact constructor, so both ways of making one, the assigned factory and decoding through
 * CODEC, enforce the same rules. Decoding reads raw fields into Serialized first and only then
 * builds the record, so a rejected value becomes a DataResult error rather than an exception.
 * STREAM_CODEC is derived from CODEC, so network data is checked the same way.
 */
package dev.braritec.rpg.identity;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record MobMmrIdentity(int schemaVersion, int generatorVersion, long generationSeed, String generatedName,
                             int assignedAtMmr) {
    public static final int CURRENT_SCHEMA_VERSION = 1;
    public static final int CURRENT_GENERATOR_VERSION = 1;
    public static final int MAXIMUM_NAME_LENGTH = 64;

    /**
     * Each version field accepts exactly one value, so data written with any other schema or
     * generator version fails to decode instead of loading as the current format.
     */
    private static final Codec<Serialized> SERIALIZED_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.intRange(CURRENT_SCHEMA_VERSION, CURRENT_SCHEMA_VERSION)
                    .fieldOf("schema_version").forGetter(Serialized::schemaVersion),
            Codec.intRange(CURRENT_GENERATOR_VERSION, CURRENT_GENERATOR_VERSION)
                    .fieldOf("generator_version").forGetter(Serialized::generatorVersion),
            Codec.LONG.fieldOf("generation_seed").forGetter(Serialized::generationSeed),
            Codec.STRING.fieldOf("generated_name").forGetter(Serialized::generatedName),
            Codec.INT.fieldOf("assigned_at_mmr").forGetter(Serialized::assignedAtMmr)
    ).apply(instance, Serialized::new));

    /**
     * Decoding can fail because the constructor may reject the fields; encoding always succeeds
     * because any existing instance has already passed those checks.
     */
    public static final Codec<MobMmrIdentity> CODEC = SERIALIZED_CODEC.flatXmap(
            Serialized::toValidatedIdentity,
            identity -> DataResult.success(Serialized.from(identity))
    );

    public static final StreamCodec<ByteBuf, MobMmrIdentity> STREAM_CODEC =
            ByteBufCodecs.fromCodec(CODEC);

    /**
     * Both versions must equal the current ones exactly, and assignedAtMmr must reach the naming
     * threshold, so 1999 is rejected and 2000 accepted.
     */
    public MobMmrIdentity {
        if (schemaVersion < CURRENT_SCHEMA_VERSION || schemaVersion > CURRENT_SCHEMA_VERSION
                || generatorVersion < CURRENT_GENERATOR_VERSION || generatorVersion > CURRENT_GENERATOR_VERSION
                || assignedAtMmr < MobMmrNameRules.CONFIRMED_NAME_THRESHOLD || !validName(generatedName)) {
            throw new IllegalArgumentException("Invalid mob MMR identity");
        }
    }

    public static MobMmrIdentity assigned(long generationSeed, String generatedName, int assignedAtMmr) {
        return new MobMmrIdentity(
                CURRENT_SCHEMA_VERSION,
                CURRENT_GENERATOR_VERSION,
                generationSeed,
                generatedName,
                assignedAtMmr
        );
    }

    /**
     * The length limit counts UTF-16 chars, so at most 64 of them; ISO control characters and the
     * section sign (U+00A7), which Minecraft uses to start formatting codes, are rejected anywhere
     * in the name.
     */
    public static boolean validName(String value) {
        if (value == null || value.isBlank() || value.length() > MAXIMUM_NAME_LENGTH) {
            return false;
        }
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (Character.isISOControl(character) || character == '\u00A7') {
                return false;
            }
        }
        return true;
    }

    private record Serialized(int schemaVersion, int generatorVersion, long generationSeed, String generatedName,
                              int assignedAtMmr) {
        private DataResult<MobMmrIdentity> toValidatedIdentity() {
            try {
                return DataResult.success(new MobMmrIdentity(
                        schemaVersion,
                        generatorVersion,
                        generationSeed,
                        generatedName,
                        assignedAtMmr
                ));
            } catch (IllegalArgumentException exception) {
                return DataResult.error(exception::getMessage);
            }
        }

        private static Serialized from(MobMmrIdentity identity) {
            return new Serialized(
                    identity.schemaVersion(),
                    identity.generatorVersion(),
                    identity.generationSeed(),
                    identity.generatedName(),
                    identity.assignedAtMmr()
            );
        }
    }
}
