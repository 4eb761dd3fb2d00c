/*
 * Holds one player's stored Energy state: schema version, level, exhaustion flag and a change
 * counter. One codec serves both saving and syncing. Only schema version 1 decodes, and a missing
 * level, flag or revision falls back to 100, false and 0. The constructor repeats the range
 * checks, so states built in code obey the same limits as decoded ones. withState bumps the
 * revision on every real change.
 */
package dev.braritec.rpg.energy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.ExtraCodecs;

/**
 * Versioned Energy state.
 *
 * <p>Energy is distinct from Minecraft Hunger.
 */
public record PlayerEnergyData(int schemaVersion, int energyLevel, boolean exhausted, long revision) {
    public static final int CURRENT_SCHEMA_VERSION = 1;

    /**
     * A range from 1 to 1 makes any other stored version fail to decode.
     */
    private static final Codec<Integer> SCHEMA_CODEC = Codec.intRange(
            CURRENT_SCHEMA_VERSION,
            CURRENT_SCHEMA_VERSION);
    private static final Codec<Integer> ENERGY_LEVEL_CODEC = Codec.intRange(
            0,
            EnergyRules.DEFAULT_ABSOLUTE_MAX_ENERGY);

    public static final Codec<PlayerEnergyData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            SCHEMA_CODEC.fieldOf("schema_version").forGetter(PlayerEnergyData::schemaVersion),
            ENERGY_LEVEL_CODEC.optionalFieldOf("energy_level", 100).forGetter(PlayerEnergyData::energyLevel),
            Codec.BOOL.optionalFieldOf("exhausted", false).forGetter(PlayerEnergyData::exhausted),
            ExtraCodecs.NON_NEGATIVE_LONG.optionalFieldOf("revision", 0L).forGetter(PlayerEnergyData::revision)
    ).apply(instance, PlayerEnergyData::new));

    /**
     * Sync reuses the persistent codec, so network data follows the same field rules.
     */
    public static final StreamCodec<ByteBuf, PlayerEnergyData> STREAM_CODEC =
            ByteBufCodecs.fromCodec(CODEC);

    /**
     * Shared instance that both initial overloads return when the maximum equals the base value.
     */
    private static final PlayerEnergyData INITIAL = new PlayerEnergyData(
            CURRENT_SCHEMA_VERSION,
            EnergyRules.DEFAULT_BASE_MAX_ENERGY,
            false,
            0L);

    public PlayerEnergyData {
        if (schemaVersion != CURRENT_SCHEMA_VERSION) {
            throw new IllegalArgumentException("Unsupported Energy schema: " + schemaVersion);
        }
        if (energyLevel < 0 || energyLevel > EnergyRules.DEFAULT_ABSOLUTE_MAX_ENERGY
                || revision < 0L) {
            throw new IllegalArgumentException("Invalid Energy state");
        }
    }

    public static PlayerEnergyData initial() {
        return INITIAL;
    }

    /**
     * Starts full at the given maximum; values outside the base-to-absolute range throw.
     */
    public static PlayerEnergyData initial(int maximumEnergy) {
        if (maximumEnergy < EnergyRules.DEFAULT_BASE_MAX_ENERGY
                || maximumEnergy > EnergyRules.DEFAULT_ABSOLUTE_MAX_ENERGY) {
            throw new IllegalArgumentException("Invalid initial Energy maximum");
        }
        if (maximumEnergy == EnergyRules.DEFAULT_BASE_MAX_ENERGY) {
            return INITIAL;
        }
        return new PlayerEnergyData(
                CURRENT_SCHEMA_VERSION,
                maximumEnergy,
                false,
                0L);
    }

    /**
     * Returns this when nothing differs, so the revision stays the same and the attachment update
     * skips its write. The revision stops at Long.MAX_VALUE instead of wrapping to a negative
     * value the constructor would reject.
     */
    public PlayerEnergyData withState(int newEnergyLevel, boolean newExhausted) {
        if (newEnergyLevel == energyLevel && newExhausted == exhausted) {
            return this;
        }
        return new PlayerEnergyData(
                schemaVersion,
                newEnergyLevel,
                newExhausted,
                revision == Long.MAX_VALUE ? Long.MAX_VALUE : revision + 1L);
    }
}
