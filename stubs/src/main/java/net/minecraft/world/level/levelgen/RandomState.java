// Stand-in for Minecraft's net.minecraft.world.level.levelgen.RandomState: the seeded noise of a world.
package net.minecraft.world.level.levelgen;

public class RandomState {
    private final long seed;

    public RandomState(long seed) {
        this.seed = seed;
    }

    public long seed() {
        return seed;
    }
}
