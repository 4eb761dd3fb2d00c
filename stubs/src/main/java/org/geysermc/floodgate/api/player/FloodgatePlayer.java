// Stand-in for Floodgate's FloodgatePlayer: a linked Bedrock player's Java UUID, username and XUID.
package org.geysermc.floodgate.api.player;

import java.util.UUID;

public class FloodgatePlayer {
    private final UUID javaUniqueId;
    private final String username;
    private final String xuid;

    public FloodgatePlayer(UUID javaUniqueId, String username, String xuid) {
        this.javaUniqueId = javaUniqueId;
        this.username = username;
        this.xuid = xuid;
    }

    public UUID getJavaUniqueId() {
        return javaUniqueId;
    }

    public String getUsername() {
        return username;
    }

    public String getXuid() {
        return xuid;
    }
}
