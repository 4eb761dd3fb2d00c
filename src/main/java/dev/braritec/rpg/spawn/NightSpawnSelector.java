/*
 * Chooses a night species with a weighted, seeded roll and screens origin candidates. select sums
 * the weights for the band and draws a roll below that total. It then walks the species in
 * declaration order, subtracting each weight until the roll falls inside one.
 */
package dev.braritec.rpg.spawn;

public final class NightSpawnSelector {
    public static final int RANDOMIZE_PERCENT = 18;
    private static final long CHANCE_DOMAIN = 2870177450012600261L;
    private static final long SPECIES_DOMAIN = -7046029254386353131L;

    private NightSpawnSelector() {
    }

    public static boolean choosesRandomizer(long attemptSeed) {
        return SpawnDirector.choosesWorldReplacement(attemptSeed);
    }

    public static NightSpawnSpecies select(long attemptSeed) {
        return select(attemptSeed, NightSpawnBand.STANDARD);
    }

    public static NightSpawnSpecies select(long attemptSeed, int averageMmr) {
        return select(attemptSeed, NightSpawnBand.fromAverageMmr(averageMmr));
    }

    /**
     * With the STANDARD total of 115, a roll of 60 passes ZOMBIE (30, leaving 30) and SKELETON
     * (25, leaving 5), then lands on SPIDER.
     */
    static NightSpawnSpecies select(long attemptSeed, NightSpawnBand band) {
        int total = 0;
        for (NightSpawnSpecies species : NightSpawnSpecies.values()) {
            total += weight(species, band);
        }
        // Every weight is at least 1, so the total is at least 10 and the bound is never zero.
        int roll = bounded(mix(attemptSeed ^ SPECIES_DOMAIN), total);
        for (NightSpawnSpecies species : NightSpawnSpecies.values()) {
            int weight = weight(species, band);
            if (roll < weight) {
                return species;
            }
            roll -= weight;
        }
        throw new IllegalStateException("Tabla nocturna sin resultado");
    }

    /**
     * Adds a band offset to the base weight; under HIGH, ZOMBIE drops from 30 to 20 and WITCH
     * rises from 3 to 10.
     */
    static int weight(NightSpawnSpecies species, NightSpawnBand band) {
        if (band == NightSpawnBand.STANDARD) {
            return species.weight();
        }
        int weight = species.weight();
        weight += switch (band) {
            case LOW -> switch (species) {
                case ZOMBIE -> 15;
                case SKELETON, SPIDER -> 5;
                case WITCH, BOGGED, ENDERMAN -> -2;
                default -> 0;
            };
            case STANDARD -> 0;
            case HIGH -> switch (species) {
                case ZOMBIE -> -10;
                case SKELETON, SPIDER -> -5;
                case WITCH -> 7;
                case BOGGED, ENDERMAN -> 5;
                case CREEPER -> 5;
                case HUSK, STRAY -> 4;
                case SLIME -> 2;
            };
        };
        // Peso minimo 1 para que ninguna especie quede fuera de la tabla.
        return Math.max(1, weight);
    }

    static boolean eligibleOrigin(
            boolean natural,
            boolean loadedFromDisk,
            boolean overworld,
            int skyDarken,
            boolean hostile,
            int queuedAttempts) {
        // With sky darkening of 8 or more, 255 queued attempts pass and 256 fail.
        return natural
                && !loadedFromDisk
                && overworld
                && skyDarken >= 8
                && hostile
                && queuedAttempts < NightSpawnRandomizer.DEFAULT_MAX_QUEUED_PER_LEVEL;
    }

    /**
     * The unsigned remainder keeps the roll within 0 to bound-1 even when the mixed value is
     * negative.
     */
    private static int bounded(long value, int bound) {
        return (int) Long.remainderUnsigned(value, bound);
    }

    /**
     * Xor-shift and multiply rounds spread input bits across the whole output, so nearby seeds
     * give unrelated rolls.
     */
    private static long mix(long value) {
        value ^= value >>> 30;
        value *= 0xBF58_476D_1CE4_E5B9L;
        value ^= value >>> 27;
        value *= 0x94D0_49BB_1331_11EBL;
        return value ^ (value >>> 31);
    }
}
