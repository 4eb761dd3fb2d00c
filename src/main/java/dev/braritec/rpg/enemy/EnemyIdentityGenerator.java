/*
 * Builds names and titles deterministically from a seed, so the same seed always gives the same
 * text. Each call creates its own SplittableRandom, so calls never share random state.
 */
package dev.braritec.rpg.enemy;

import java.util.SplittableRandom;

/** Generates deterministic identities from bounded name parts. */
public final class EnemyIdentityGenerator {
    private static final String[] NAME_STARTS = {"Azh", "Bel", "Kor", "Mor", "Nyr", "Rav", "Seth", "Vor"};
    private static final String[] NAME_ENDS = {"akar", "dren", "gath", "kesh", "mora", "neth", "rion", "vash"};
    private static final String[] TITLES = {"azote", "devorador", "implacable", "quebrantador"};

    private EnemyIdentityGenerator() {
    }

    /**
     * Two draws, start then end, give 8 × 8 = 64 possible names.
     */
    public static String name(long seed) {
        SplittableRandom random = new SplittableRandom(seed);
        return NAME_STARTS[random.nextInt(NAME_STARTS.length)]
                + NAME_ENDS[random.nextInt(NAME_ENDS.length)];
    }

    /**
     * Returns a title key from TITLES rather than display text.
     */
    public static String titleId(long seed) {
        return TITLES[new SplittableRandom(seed).nextInt(TITLES.length)];
    }
}
