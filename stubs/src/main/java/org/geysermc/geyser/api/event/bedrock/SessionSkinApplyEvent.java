// Stand-in for Geyser's SessionSkinApplyEvent: a player's skin is about to be shown to a Bedrock session; listeners may swap parts.
package org.geysermc.geyser.api.event.bedrock;

import java.util.UUID;
import org.geysermc.event.Event;
import org.geysermc.geyser.api.connection.GeyserConnection;
import org.geysermc.geyser.api.skin.Cape;
import org.geysermc.geyser.api.skin.Skin;
import org.geysermc.geyser.api.skin.SkinData;
import org.geysermc.geyser.api.skin.SkinGeometry;

public class SessionSkinApplyEvent implements Event {
    private final GeyserConnection connection;
    private final UUID uuid;
    private final SkinData originalSkin;
    private Skin skin;
    private Cape cape;
    private SkinGeometry geometry;

    public SessionSkinApplyEvent(GeyserConnection connection, UUID uuid, SkinData originalSkin) {
        this.connection = connection;
        this.uuid = uuid;
        this.originalSkin = originalSkin;
        this.skin = originalSkin.skin();
        this.cape = originalSkin.cape();
        this.geometry = originalSkin.geometry();
    }

    public GeyserConnection connection() {
        return connection;
    }

    public UUID uuid() {
        return uuid;
    }

    public SkinData originalSkin() {
        return originalSkin;
    }

    public void skin(Skin skin) {
        this.skin = skin;
    }

    public void cape(Cape cape) {
        this.cape = cape;
    }

    public void geometry(SkinGeometry geometry) {
        this.geometry = geometry;
    }

    public SkinData skinData() {
        return new SkinData(skin, cape, geometry);
    }
}
