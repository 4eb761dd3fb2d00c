/*
 * Versioned record of a player's counted survival ticks, stored and synced through the codecs
 * below and grown by addActiveTicks until unlocked() reports the threshold from
 * FeedbackEligibilityRules.
 */
package dev.braritec.rpg.feedback;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.ExtraCodecs;

public record FeedbackEligibilityData(
        int schemaVersion,
        long activeSurvivalTicks) {
    public static final int CURRENT_SCHEMA_VERSION = 1;
    /**
     * Decoding accepts only schema version 1, defaults both fields when missing and rejects
     * negative tick counts; the network codec reuses this same shape.
     */
    public static final Codec<FeedbackEligibilityData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.intRange(CURRENT_SCHEMA_VERSION, CURRENT_SCHEMA_VERSION)
                    .optionalFieldOf("schema_version", CURRENT_SCHEMA_VERSION)
                    .forGetter(FeedbackEligibilityData::schemaVersion),
            ExtraCodecs.NON_NEGATIVE_LONG.optionalFieldOf("active_survival_ticks", 0L)
                    .forGetter(FeedbackEligibilityData::activeSurvivalTicks)).apply(instance, FeedbackEligibilityData::new));
    public static final StreamCodec<ByteBuf, FeedbackEligibilityData> STREAM_CODEC =
            ByteBufCodecs.fromCodec(CODEC);
    private static final FeedbackEligibilityData INITIAL =
            new FeedbackEligibilityData(CURRENT_SCHEMA_VERSION, 0L);

    /**
     * Direct construction obeys the same limits as decoding, so no instance holds a value the
     * codec would refuse.
     */
    public FeedbackEligibilityData {
        if (schemaVersion != CURRENT_SCHEMA_VERSION || activeSurvivalTicks < 0L) {
            throw new IllegalArgumentException("Invalid feedback eligibility data");
        }
    }

    public static FeedbackEligibilityData initial() {
        return INITIAL;
    }

    public boolean unlocked() {
        return activeSurvivalTicks >= FeedbackEligibilityRules.REQUIRED_ACTIVE_TICKS;
    }

    /**
     * Non-positive input or an already saturated total returns this instance unchanged. Otherwise
     * the sum is capped: with activeSurvivalTicks at Long.MAX_VALUE minus 50, adding 100 yields
     * Long.MAX_VALUE instead of overflowing.
     */
    public FeedbackEligibilityData addActiveTicks(long ticks) {
        if (ticks <= 0L || activeSurvivalTicks == Long.MAX_VALUE) {
            return this;
        }
        long updated = ticks > Long.MAX_VALUE - activeSurvivalTicks
                ? Long.MAX_VALUE
                : activeSurvivalTicks + ticks;
        return new FeedbackEligibilityData(CURRENT_SCHEMA_VERSION, updated);
    }
}
