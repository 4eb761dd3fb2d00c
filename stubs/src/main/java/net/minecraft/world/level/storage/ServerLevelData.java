// Stand-in for Minecraft's net.minecraft.world.level.storage.ServerLevelData: the level data a server level can change.
package net.minecraft.world.level.storage;

public interface ServerLevelData extends LevelData {
    void setRespawnData(RespawnData respawnData);

    void setGameTime(long gameTime);

    void setDayTime(long dayTime);

    void setRaining(boolean raining);

    void setThundering(boolean thundering);
}
