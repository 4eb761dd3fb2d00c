// Stand-in for Geyser's GeyserConnection: one Bedrock player's session; fires its session events, tracks the entities it is shown (a player with its skin applied), and records what it is sent.
package org.geysermc.geyser.api.connection;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.geysermc.geyser.api.GeyserApi;
import org.geysermc.geyser.api.bedrock.camera.CameraData;
import org.geysermc.geyser.api.entity.EntityData;
import org.geysermc.geyser.api.entity.custom.CustomEntityDefinition;
import org.geysermc.geyser.api.entity.type.GeyserEntity;
import org.geysermc.geyser.api.event.bedrock.SessionDisconnectEvent;
import org.geysermc.geyser.api.event.bedrock.SessionLoadResourcePacksEvent;
import org.geysermc.geyser.api.event.bedrock.SessionSkinApplyEvent;
import org.geysermc.geyser.api.event.java.ServerSpawnEntityEvent;
import org.geysermc.geyser.api.pack.ResourcePack;
import org.geysermc.geyser.api.skin.Skin;
import org.geysermc.geyser.api.skin.SkinData;
import org.geysermc.geyser.api.skin.SkinGeometry;
import org.geysermc.geyser.registry.Registries;

public class GeyserConnection {
    private final UUID javaUuid;
    private final String bedrockUsername;
    private final String xuid;
    private final CameraData camera = new CameraData();
    private final Map<UUID, SkinData> skinsSent = new ConcurrentHashMap<>();
    private final EntityData entities = new EntityData();
    private final GeyserEntity playerEntity;
    /** What the session was sent, as lines, for its host to print. */
    private final List<String> sent = new ArrayList<>();
    private List<ResourcePack> packs = List.of();
    /** The Java entity ids of the entities it was shown, to their UUIDs. */
    private final Map<Integer, UUID> shown = new ConcurrentHashMap<>();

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
        record("skin of " + owner + ": " + skin.skin().textureUrl() + " " + skin.geometry().geometryName());
    }

    /** The Bedrock client connects: Geyser offers it the packs it loaded, in order, as SessionLoadResourcePacksEvent's listeners leave them. */
    public void loadResourcePacks() {
        SessionLoadResourcePacksEvent event = new SessionLoadResourcePacksEvent(this, new ArrayList<>(new TreeMap<>(Registries.RESOURCE_PACKS.get()).values()));
        GeyserApi.api().eventBus().fire(event);
        packs = event.resourcePacks();
    }

    /** The SHA-256 of each pack the session was offered, in order. */
    public List<String> resourcePacks() {
        return packs.stream().map(pack -> HexFormat.of().formatHex(pack.codec().sha256())).toList();
    }

    /**
     * A player's skin is applied in this session (its own, which its Bedrock client sent, or another player's shown to
     * it): SessionSkinApplyEvent's listeners may change it, then the session is sent the result.
     */
    public void applySkin(UUID owner, SkinData original) {
        SessionSkinApplyEvent event = new SessionSkinApplyEvent(this, owner, original);
        GeyserApi.api().eventBus().fire(event);
        sendSkin(owner, event.skinData());
    }

    /** The skin a Bedrock client sends Geyser for its player: a blank 64x64 one of the wide model, named by the player's XUID. */
    public SkinData clientSkin() {
        return new SkinData(new Skin("bedrock:" + xuid, new byte[64 * 64 * 4]), null, SkinGeometry.WIDE);
    }

    /**
     * The skin a Java player is shown with: its profile's, and with none in it (the stand-in's profiles carry no textures)
     * the game's default one, the wide 64x64 Steve.
     */
    private static SkinData javaSkin() {
        return new SkinData(new Skin("minecraft:entity/player/wide/steve", new byte[64 * 64 * 4]), null, SkinGeometry.WIDE);
    }

    /**
     * The Java server spawns an entity for this session: ServerSpawnEntityEvent's listeners may pick the Bedrock kind it
     * is shown as (by default the Java type's) and prepare it before it spawns; the session then tracks it by its UUID.
     * A player entity shown to the session has its skin applied there.
     */
    public GeyserEntity spawn(int javaId, UUID uuid, String javaType) {
        shown.put(javaId, uuid);
        ServerSpawnEntityEvent event = new ServerSpawnEntityEvent(this, uuid, CustomEntityDefinition.of(javaType));
        GeyserApi.api().eventBus().fire(event);
        GeyserEntity entity = new GeyserEntity(uuid);
        if (event.preSpawnConsumer() != null) event.preSpawnConsumer().accept(entity);
        entities.track(entity);
        record("spawn " + javaType + " " + uuid + " as " + event.definition() + entity.describe());
        if (javaType.equals("minecraft:player")) applySkin(uuid, javaSkin());
        return entity;
    }

    /** The Java server removed an entity from this session's view. */
    public void despawn(int javaId) {
        UUID uuid = shown.remove(javaId);
        if (uuid == null) return;
        entities.untrack(uuid);
        record("despawn " + uuid);
    }

    /** The session ends: SessionDisconnectEvent. */
    public void disconnect() {
        GeyserApi.api().eventBus().fire(new SessionDisconnectEvent(this));
        record("disconnected");
    }

    private void record(String line) {
        synchronized (sent) {
            sent.add(line);
        }
    }

    /** What the session was sent since last asked. */
    public List<String> takeSent() {
        synchronized (sent) {
            List<String> lines = List.copyOf(sent);
            sent.clear();
            return lines;
        }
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
