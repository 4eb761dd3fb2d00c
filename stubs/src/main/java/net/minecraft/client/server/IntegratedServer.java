// Stand-in for Minecraft's IntegratedServer: the server a client runs in its own process for singleplayer, owned by the client's player.
package net.minecraft.client.server;

import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    private final GameProfile owner;

    public IntegratedServer(Path worldPath, GameProfile owner) {
        super(worldPath);
        this.owner = owner;
    }

    public boolean initServer() {
        createLevels();
        return true;
    }

    @Override
    public GameProfile getSingleplayerProfile() {
        return owner;
    }
}
