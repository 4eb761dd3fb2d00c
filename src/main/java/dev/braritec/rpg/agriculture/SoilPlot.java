/*
 * Immutable state for one farmland position: fertility from 0 to `MAX_FERTILITY`, the crop family
 * last harvested there, and the tick it last changed. `compost` and `harvest` return new copies
 * instead of mutating. The codec and the compact constructor enforce the same ranges. Missing
 * optional fields decode as fertility 0, `GRAIN` and tick 0.
 */
package dev.braritec.rpg.agriculture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.ExtraCodecs;

/**
 * Farmland plot state for fertility recovery and crop rotation.
 */
public record SoilPlot(
        String dimension,
        long packedPosition,
        int fertility,
        CropFamily lastFamily,
        long lastTouched
) {
    public static final int MAX_FERTILITY = 4;
    public static final Codec<SoilPlot> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("dimension").forGetter(SoilPlot::dimension),
            Codec.LONG.fieldOf("position").forGetter(SoilPlot::packedPosition),
            Codec.intRange(0, MAX_FERTILITY).optionalFieldOf("fertility", 0).forGetter(SoilPlot::fertility),
            CropFamily.CODEC.optionalFieldOf("last_family", CropFamily.GRAIN).forGetter(SoilPlot::lastFamily),
            ExtraCodecs.NON_NEGATIVE_LONG.optionalFieldOf("last_touched", 0L).forGetter(SoilPlot::lastTouched)
    ).apply(instance, SoilPlot::new));

    /**
     * Every construction path, decoding included, passes this check, so an out-of-range value
     * throws instead of producing a bad plot.
     */
    public SoilPlot {
        if (dimension == null || dimension.isBlank() || fertility < 0 || fertility > MAX_FERTILITY
                || lastFamily == null || lastTouched < 0) {
            throw new IllegalArgumentException("Invalid soil plot");
        }
    }

    /**
     * Fertility caps at `MAX_FERTILITY` (2 becomes 3, 4 stays 4) and the last family is kept
     * unchanged.
     */
    public SoilPlot compost(long tick) {
        return new SoilPlot(dimension, packedPosition, Math.min(MAX_FERTILITY, fertility + 1), lastFamily, tick);
    }

    /**
     * Fertility floors at 0 (1 becomes 0, 0 stays 0) and the harvested family replaces the
     * previous one.
     */
    public SoilPlot harvest(CropFamily family, long tick) {
        return new SoilPlot(dimension, packedPosition, Math.max(0, fertility - 1), family, tick);
    }
}
