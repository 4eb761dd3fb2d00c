// Stand-in for Minecraft's net.minecraft.util.valueproviders.UniformInt: an int drawn evenly from a closed range.
package net.minecraft.util.valueproviders;

public class UniformInt extends IntProvider {
    protected UniformInt(int min, int max) {
        super(min, max);
    }

    public static UniformInt of(int min, int max) {
        if (max < min) throw new IllegalArgumentException("Max must be at least min, min_inclusive: " + min + ", max_inclusive: " + max);
        return new UniformInt(min, max);
    }
}
