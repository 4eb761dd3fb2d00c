/*
 * Holds an animal's three genes and its generation number, and turns them into breeding and stat
 * modifiers. Founders get genes derived deterministically from their UUID, so an animal always
 * gets the same founder genes. Offspring average their parents' genes with a small seeded
 * mutation. The codec enforces the 0 to 20 gene range and the single schema version on load.
 */
package dev.braritec.rpg.agriculture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

public record LivestockGeneticsData(
        int schemaVersion,
        int generation,
        int vitalityGene,
        int speedGene,
        int fertilityGene
) {
    public static final int CURRENT_SCHEMA = 1;
    // Each gene ranges from 0 to 20.
    public static final Codec<LivestockGeneticsData> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                    Codec.intRange(CURRENT_SCHEMA, CURRENT_SCHEMA)
                            .fieldOf("schema_version")
                            .forGetter(LivestockGeneticsData::schemaVersion),
                    Codec.intRange(0, Integer.MAX_VALUE)
                            .optionalFieldOf("generation", 0)
                            .forGetter(LivestockGeneticsData::generation),
                    Codec.intRange(0, 20).fieldOf("vitality_gene")
                            .forGetter(LivestockGeneticsData::vitalityGene),
                    Codec.intRange(0, 20).fieldOf("speed_gene")
                            .forGetter(LivestockGeneticsData::speedGene),
                    Codec.intRange(0, 20).fieldOf("fertility_gene")
                            .forGetter(LivestockGeneticsData::fertilityGene)
            ).apply(instance, LivestockGeneticsData::new));

    /**
     * The constructor checks only the schema version and the generation. Gene ranges are enforced
     * by the codec, and by the clamp in inherit.
     */
    public LivestockGeneticsData {
        if (schemaVersion != CURRENT_SCHEMA || generation < 0) {
            throw new IllegalArgumentException("Invalid livestock genes");
        }
    }

    public static LivestockGeneticsData generated(UUID animal) {
        // Folds both UUID halves into one seed. Each gene then uses a different linear mix of that
        // seed so the three are not identical.
        long seed = animal.getMostSignificantBits() ^ animal.getLeastSignificantBits();
        return new LivestockGeneticsData(
                CURRENT_SCHEMA,
                0,
                gene(seed),
                gene(seed * 31L + 7L),
                gene(seed * 131L + 17L));
    }

    public static LivestockGeneticsData inherited(
            LivestockGeneticsData first,
            LivestockGeneticsData second,
            UUID child
    ) {
        // Rotating the low half before XOR gives offspring seeds a different mix from the founder
        // formula.
        long seed = child.getMostSignificantBits()
                ^ Long.rotateLeft(child.getLeastSignificantBits(), 17);
        return new LivestockGeneticsData(
                CURRENT_SCHEMA,
                Math.max(first.generation, second.generation) + 1,
                inherit(first.vitalityGene, second.vitalityGene, seed),
                inherit(first.speedGene, second.speedGene, seed * 31L + 7L),
                inherit(first.fertilityGene, second.fertilityGene, seed * 131L + 17L));
    }

    public int breedingCooldownTicks() {
        // Each fertility point cuts 60 ticks, from 6000 at gene 0 down to 4800 at gene 20.
        return 6_000 - fertilityGene * 60;
    }

    /** Vitality gene as a fraction, from 0 to 0.10. */
    public double vitalityPercent() {
        return vitalityGene / 200.0D;
    }

    /** Speed gene as a fraction, from 0 to 0.05. */
    public double speedPercent() {
        return speedGene / 400.0D;
    }

    private static int gene(long seed) {
        // The unsigned remainder by 21 always lands in 0 to 20, even for negative seeds.
        return (int) Long.remainderUnsigned(seed ^ (seed >>> 29), 21L);
    }

    private static int inherit(int first, int second, long seed) {
        // Floor division rounds the average down: genes 20 and 19 average 19.
        int average = Math.floorDiv(first + second, 2);
        // The mutation is -1, 0 or +1. The clamp keeps the result in range, so 20 and 20 with +1
        // stays at 20, and 0 and 0 with -1 stays at 0.
        int mutation = (int) Long.remainderUnsigned(seed ^ (seed >>> 33), 3L) - 1;
        return Math.clamp(average + mutation, 0, 20);
    }
}
