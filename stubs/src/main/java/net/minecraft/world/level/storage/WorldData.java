// Stand-in for Minecraft's net.minecraft.world.level.storage.WorldData: the saved settings of a whole world.
package net.minecraft.world.level.storage;

import net.minecraft.world.Difficulty;

public interface WorldData {
    ServerLevelData overworldData();

    Difficulty getDifficulty();

    boolean isHardcore();
}
