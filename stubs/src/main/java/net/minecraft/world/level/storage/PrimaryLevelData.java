// Stand-in for Minecraft's net.minecraft.world.level.storage.PrimaryLevelData: a level's saved time, weather and spawn point.
package net.minecraft.world.level.storage;

public class PrimaryLevelData implements ServerLevelData {
    private RespawnData respawn;
    private long gameTime;
    private long dayTime;
    private boolean raining;
    private boolean thundering;

    public PrimaryLevelData(RespawnData respawn) {
        this.respawn = respawn;
    }

    @Override public RespawnData getRespawnData() { return respawn; }
    @Override public void setRespawnData(RespawnData respawnData) { respawn = respawnData; }
    @Override public long getGameTime() { return gameTime; }
    @Override public void setGameTime(long time) { gameTime = time; }
    @Override public long getDayTime() { return dayTime; }
    @Override public void setDayTime(long time) { dayTime = time; }
    @Override public boolean isRaining() { return raining; }
    @Override public void setRaining(boolean value) { raining = value; }
    @Override public boolean isThundering() { return thundering; }
    @Override public void setThundering(boolean value) { thundering = value; }
    /**
     * Always false in this stub; Minecraft's PrimaryLevelData answers from the world's settings.
     */
    @Override public boolean isHardcore() { return false; }
}
