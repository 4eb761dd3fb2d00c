// Stand-in for Minecraft's net.minecraft.util.valueproviders.IntProvider: gives an int, possibly random.
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

public class IntProvider {
    private final int min;
    private final int max;

    protected IntProvider(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public int sample(RandomSource random) {
        return min == max ? min : random.nextIntBetweenInclusive(min, max);
    }

    public int getMinValue() {
        return min;
    }

    public int getMaxValue() {
        return max;
    }
}
