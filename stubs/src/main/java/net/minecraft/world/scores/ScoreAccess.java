// Stand-in for Minecraft's net.minecraft.world.scores.ScoreAccess: write access to one score.
package net.minecraft.world.scores;

public interface ScoreAccess {
    int get();

    void set(int value);

    default int add(int amount) {
        set(get() + amount);
        return get();
    }
}
