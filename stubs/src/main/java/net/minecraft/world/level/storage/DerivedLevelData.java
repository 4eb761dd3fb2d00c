// Stand-in for Minecraft's net.minecraft.world.level.storage.DerivedLevelData: a dimension's level data read through the overworld's.
package net.minecraft.world.level.storage;

public class DerivedLevelData implements ServerLevelData {
    private final WorldData worldData;
    private final ServerLevelData wrapped;

    public DerivedLevelData(WorldData worldData, ServerLevelData wrapped) {
        this.worldData = worldData;
        this.wrapped = wrapped;
    }

    @Override
    public RespawnData getRespawnData() {
        return wrapped.getRespawnData();
    }

    @Override
    public void setRespawnData(RespawnData respawnData) {
    }

    @Override
    public long getGameTime() {
        return wrapped.getGameTime();
    }

    @Override
    public void setGameTime(long gameTime) {
    }

    @Override
    public long getDayTime() {
        return wrapped.getDayTime();
    }

    @Override
    public void setDayTime(long dayTime) {
    }

    @Override
    public boolean isRaining() {
        return wrapped.isRaining();
    }

    @Override
    public void setRaining(boolean raining) {
    }

    @Override
    public boolean isThundering() {
        return wrapped.isThundering();
    }

    @Override
    public void setThundering(boolean thundering) {
    }

    @Override
    public boolean isHardcore() {
        return worldData.isHardcore();
    }
}
