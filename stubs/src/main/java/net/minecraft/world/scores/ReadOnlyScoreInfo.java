// Stand-in for Minecraft's net.minecraft.world.scores.ReadOnlyScoreInfo: a score value as read.
package net.minecraft.world.scores;


public interface ReadOnlyScoreInfo {
    int value();

    boolean isLocked();

    Object numberFormat();
}
