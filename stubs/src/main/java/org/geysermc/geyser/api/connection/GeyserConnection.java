// Stand-in for Geyser's GeyserConnection: one Bedrock player's session; records skins sent to it and what it was told.
package org.geysermc.geyser.api.connection;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.geysermc.geyser.api.bedrock.camera.CameraData;
import org.geysermc.geyser.api.entity.EntityData;
import org.geysermc.geyser.api.entity.type.GeyserEntity;
import org.geysermc.geyser.api.skin.SkinData;

public class GeyserConnection {
    private final UUID javaUuid;
    private final String bedrockUsername;
    private final String xuid;
    private final CameraData camera = new CameraData();
    private final Map<UUID, SkinData> skinsSent = new ConcurrentHashMap<>();
    private final EntityData entities = new EntityData();
    private final GeyserEntity playerEntity;

    public GeyserConnection(UUID javaUuid, String bedrockUsername, String xuid) {
        this.javaUuid = javaUuid;
        this.bedrockUsername = bedrockUsername;
        this.xuid = xuid;
        this.playerEntity = new GeyserEntity(javaUuid);
    }

    public UUID javaUuid() {
        return javaUuid;
    }

    public String bedrockUsername() {
        return bedrockUsername;
    }

    public String xuid() {
        return xuid;
    }

    public CameraData camera() {
        return camera;
    }

    public void sendSkin(UUID owner, SkinData skin) {
        skinsSent.put(owner, skin);
    }

    public SkinData skinSent(UUID owner) {
        return skinsSent.get(owner);
    }

    public EntityData entities() {
        return entities;
    }

    public GeyserEntity playerEntity() {
        return playerEntity;
    }

    // Sessions here have no network thread: the task runs at once.
    public void ensureInEventLoop(Runnable task) {
        task.run();
    }
}
