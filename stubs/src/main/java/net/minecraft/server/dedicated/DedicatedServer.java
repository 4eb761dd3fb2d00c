// Stand-in for Minecraft's net.minecraft.server.dedicated.DedicatedServer: a dedicated server with its settings from server.properties, its spawn protection and respawn point.
package net.minecraft.server.dedicated;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelData;

/**
 * Only five keys of server.properties are read here, and initServer only makes the levels; the
 * game's dedicated server reads all its settings and also binds its port.
 */
public class DedicatedServer extends MinecraftServer {
    private int spawnProtectionRadius;
    private LevelData.RespawnData respawnData;

    public DedicatedServer(Path worldPath) {
        super(worldPath);
        setDedicatedServer(true);
        // The settings come from server.properties in the server's folder when it has one; an absent key keeps its default.
        Properties settings = new Properties();
        Path file = getFile("server.properties");
        if (Files.isRegularFile(file)) {
            try (Reader in = Files.newBufferedReader(file)) {
                settings.load(in);
            } catch (IOException error) {
                throw new UncheckedIOException(error);
            }
        }
        onlineMode = Boolean.parseBoolean(settings.getProperty("online-mode", "true"));
        usingWhitelist = Boolean.parseBoolean(settings.getProperty("white-list", "false"));
        port = Integer.parseInt(settings.getProperty("server-port", "25565"));
        localIp = settings.getProperty("server-ip", "");
        levelType = settings.getProperty("level-type", levelType);
        getPlayerList().loadWhiteList();
    }

    public boolean initServer() {
        createLevels();
        return true;
    }

    /**
     * Starts at 0 and never reads spawn-protection, unlike the game, where that key sets it with a
     * default of 16.
     */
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
