// Stand-in for Minecraft's net.minecraft.world.level.CustomSpawner: a per-level spawner run each tick (phantoms, patrols, ...).
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

public interface CustomSpawner {
    void tick(ServerLevel level, boolean spawnEnemies);
}
