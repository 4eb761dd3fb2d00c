// Stand-in for Minecraft's net.minecraft.server.dedicated.DedicatedServer: a dedicated server with its spawn protection and respawn point.
package net.minecraft.server.dedicated;

import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelData;

public class DedicatedServer extends MinecraftServer {
    private int spawnProtectionRadius;
    private LevelData.RespawnData respawnData;

    public DedicatedServer(Path worldPath) {
        super(worldPath);
        setDedicatedServer(true);
        onlineMode = true;
    }

    public boolean initServer() {
        createLevels();
        return true;
    }

    public int spawnProtectionRadius() {
        return spawnProtectionRadius;
    }

    public void setSpawnProtectionRadius(int radius) {
        this.spawnProtectionRadius = radius;
    }

    public LevelData.RespawnData getRespawnData() {
        return respawnData;
    }

    public void setRespawnData(LevelData.RespawnData data) {
        this.respawnData = data;
    }
}
