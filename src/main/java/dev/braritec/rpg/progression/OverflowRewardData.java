/*
 * Immutable per-player record of overflow-reward progress: how many earned ranks have been rolled
 * and how many of each reward type were granted. Those counts set the odds. Each type's chance is
 * its initial basis points minus the times it was already won, and "nothing" takes whatever
 * remains of the 10,000 scale. record and recordNothing return a new instance with processedRanks
 * advanced by one, which is how OverflowRewardRules moves the state forward roll by roll.
 */
package dev.braritec.rpg.progression;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.ExtraCodecs;

/** Estado por jugador de las recompensas por overflow. */
public record OverflowRewardData(int processedRanks,
                                 int goldenApples,
                                 int diamonds,
                                 int emeralds,
                                 int totems,
                                 int tnt) {
    /**
     * Full probability range in basis points, so 100 points equal one percent.
     */
    public static final int SCALE = 10_000;
    /**
     * Every field is optional with default 0 and must be non-negative, so saved data that lacks a
     * field decodes it as zero.
     */
    public static final Codec<OverflowRewardData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            ExtraCodecs.NON_NEGATIVE_INT.optionalFieldOf("processed_ranks", 0).forGetter(OverflowRewardData::processedRanks),
            ExtraCodecs.NON_NEGATIVE_INT.optionalFieldOf("golden_apples", 0).forGetter(OverflowRewardData::goldenApples),
            ExtraCodecs.NON_NEGATIVE_INT.optionalFieldOf("diamonds", 0).forGetter(OverflowRewardData::diamonds),
            ExtraCodecs.NON_NEGATIVE_INT.optionalFieldOf("emeralds", 0).forGetter(OverflowRewardData::emeralds),
            ExtraCodecs.NON_NEGATIVE_INT.optionalFieldOf("totems", 0).forGetter(OverflowRewardData::totems),
            ExtraCodecs.NON_NEGATIVE_INT.optionalFieldOf("tnt", 0).forGetter(OverflowRewardData::tnt))
            .apply(instance, OverflowRewardData::new));
    /**
     * The network form reuses the same codec, so synced data follows the same field rules as saved
     * data.
     */
    public static final StreamCodec<ByteBuf, OverflowRewardData> STREAM_CODEC = ByteBufCodecs.fromCodec(CODEC);
    private static final OverflowRewardData INITIAL = new OverflowRewardData(0, 0, 0, 0, 0, 0);

    /**
     * Rejects negative counts, which also keeps chanceBasisPoints from ever exceeding a type's
     * initial value.
     */
    public OverflowRewardData {
        if (processedRanks < 0 || goldenApples < 0 || diamonds < 0 || emeralds < 0 || totems < 0 || tnt < 0) {
            throw new IllegalArgumentException("Overflow reward values cannot be negative");
        }
    }

    public static OverflowRewardData initial() {
        return INITIAL;
    }

    public int awards(OverflowRewardType type) {
        return switch (type) {
            case GOLDEN_APPLE -> goldenApples;
            case DIAMOND -> diamonds;
            case EMERALD -> emeralds;
            case TOTEM -> totems;
            case TNT -> tnt;
        };
    }

    /** Probabilidad en puntos base; baja un punto por cada premio ya entregado de ese tipo. */
    public int chanceBasisPoints(OverflowRewardType type) {
        return Math.max(0, type.initialBasisPoints() - awards(type));
    }

    /** Peso restante sin premio. Depende de los premios entregados, no de los ranks procesados. */
    public int nothingBasisPoints() {
        // With all counts at zero the five initial weights add up to 1300, leaving 8700 for no
        // reward. Each award a type receives moves one point from that type to this remainder.
        int rewards = 0;
        for (OverflowRewardType type : OverflowRewardType.values()) {
            rewards += chanceBasisPoints(type);
        }
        return SCALE - rewards;
    }

    /**
     * incrementExact throws ArithmeticException instead of wrapping when processedRanks is already
     * Integer.MAX_VALUE; the reward counters use plain addition.
     */
    public OverflowRewardData record(OverflowRewardType type) {
        return new OverflowRewardData(
                Math.incrementExact(processedRanks),
                goldenApples + (type == OverflowRewardType.GOLDEN_APPLE ? 1 : 0),
                diamonds + (type == OverflowRewardType.DIAMOND ? 1 : 0),
                emeralds + (type == OverflowRewardType.EMERALD ? 1 : 0),
                totems + (type == OverflowRewardType.TOTEM ? 1 : 0),
                tnt + (type == OverflowRewardType.TNT ? 1 : 0));
    }

    public OverflowRewardData recordNothing() {
        return new OverflowRewardData(
                Math.incrementExact(processedRanks), goldenApples, diamonds, emeralds, totems, tnt);
    }
}
