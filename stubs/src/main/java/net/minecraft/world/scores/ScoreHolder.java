// Stand-in for Minecraft's net.minecraft.world.scores.ScoreHolder: a name a score belongs to.
package net.minecraft.world.scores;

public interface ScoreHolder {
    String getScoreboardName();

    static ScoreHolder forNameOnly(String name) {
        return () -> name;
    }
}
