/*
 * Keeps, for one server connection, the appearances other players publish, this player's private
 * account snapshot, and the skins composed from those appearances. Public and private views arrive
 * through accept; the private view goes to the open account screen or opens a CharacterScreen.
 * request sends actions tagged with the current session token. skin() swaps in a composed texture
 * built on a small worker pool. Any change of connection clears everything and bumps an epoch so
 * late results are discarded.
 */
package dev.braritec.rpg.client.account;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import dev.braritec.rpg.account.AccountPayloads;
import dev.braritec.rpg.account.Appearance;
import dev.braritec.rpg.account.AppearanceComposer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

/** Client account registry, transport callback, composed material cache, and appearance preview. */
public final class AccountClient {
    private record Public(long revision, Appearance appearance) {}
    /**
     * Insertion-ordered and capped at 128 entries; when full, the player added earliest is
     * evicted, and refreshing an existing player does not move them forward.
     */
    private static final Map<UUID, Public> players = new LinkedHashMap<>();
    /**
     * Access-ordered, so once it passes 192 entries the least recently used appearance-to-key hash
     * is dropped.
     */
    private static final LinkedHashMap<Appearance, String> keys =
            new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Access-ordered cache from key to registered texture id, capped at 64; each evicted texture
     * is also released from the texture manager.
     */
    private static final LinkedHashMap<String, Identifier> textures =
            new LinkedHashMap<>(16, 0.75f, true);
    private static final Set<String> pending = new HashSet<>();
    /**
     * One core thread, up to two threads, a queue of eight and AbortPolicy, so a full pool throws
     * RejectedExecutionException instead of blocking. Daemon threads do not keep the JVM alive.
     */
    private static final ThreadPoolExecutor workers = new ThreadPoolExecutor(
            1, 2, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(8), r -> {
                Thread t = new Thread(r, "Forest character materials");
                t.setDaemon(true);
                return t;
            }, new ThreadPoolExecutor.AbortPolicy());
    private static Consumer<AccountPayloads.Request> sender;
    private static ClientPacketListener connection;
    /**
     * Generation counter raised by clear(). A composing task remembers the value it started with,
     * and its result is discarded if that value has changed.
     */
    private static long epoch;
    private static RemotePlayer preview;
    private static Appearance previewAppearance;
    private static JsonObject snapshot;
    /**
     * Session tokens replaced by a newer snapshot, at most 16 with the oldest removed first;
     * private views carrying one of them are ignored.
     */
    private static final LinkedHashSet<String> retiredSessions = new LinkedHashSet<>();
    private record Texture(Identifier id) implements ClientAsset.Texture {
        @Override public Identifier texturePath() { return id; }
    }

    private AccountClient() {}

    public static void sender(Consumer<AccountPayloads.Request> transport) {
        sender = Objects.requireNonNull(transport);
    }

    /**
     * Compares connections by identity, so any reconnect wipes cached state before the new
     * connection is recorded.
     */
    private static void session() {
        ClientPacketListener next = Minecraft.getInstance().getConnection();
        if (next != connection) {
            clear();
            connection = next;
        }
    }

    /** Drops all per-connection state; bumping the epoch discards materials still being composed. */
    public static void clear() {
        Minecraft mc = Minecraft.getInstance();
        // State is only touched on the client thread; a call from another thread reposts itself
        // and returns at once.
        if (!mc.isSameThread()) { mc.execute(AccountClient::clear); return; }
        epoch++;
        players.clear();
        keys.clear();
        pending.clear();
        retiredSessions.clear();
        snapshot = null;
        preview = null;
        previewAppearance = null;
        for (Identifier id : textures.values()) mc.getTextureManager().release(id);
        textures.clear();
        connection = null;
    }

    public static void disconnected(ClientPacketListener closed) {
        Minecraft mc = Minecraft.getInstance();
        if (!mc.isSameThread()) { mc.execute(() -> disconnected(closed)); return; }
        // A late disconnect for an older connection is ignored, so it cannot wipe the current
        // connection's state.
        if (connection == closed) clear();
    }

    public static void accept(AccountPayloads.PublicView payload) {
        session();
        Public old = players.get(payload.player());
        // Updates with a lower revision than the stored one are dropped; an equal revision still
        // replaces it.
        if (old != null && old.revision() > payload.revision()) return;
        if (!players.containsKey(payload.player()) && players.size() >= 128) {
            players.remove(players.keySet().iterator().next());
        }
        players.put(payload.player(),
                new Public(payload.revision(), Appearance.parse(payload.json())));
    }

    public static void accept(AccountPayloads.PrivateView payload) {
        session();
        JsonObject incoming = JsonParser.parseString(payload.json()).getAsJsonObject();
        // The payload must be a JSON object with string fields session and message; if either is
        // missing, a NullPointerException is thrown.
        String token = incoming.get("session").getAsString();
        if (retiredSessions.contains(token)) return;
        // A snapshot from another session retires the previous token, so later views from that
        // session are refused by the check above.
        if (snapshot != null && !snapshot.get("session").getAsString().equals(token)) {
            retiredSessions.add(snapshot.get("session").getAsString());
            while (retiredSessions.size() > 16) {
                retiredSessions.remove(retiredSessions.iterator().next());
            }
        }
        snapshot = incoming;
        Minecraft mc = Minecraft.getInstance();
        // A saved message only notifies the open account screen; the snapshot is stored, but no
        // screen receives it.
        if (snapshot.get("message").getAsString().equals("saved")) {
            if (mc.gui.screen() instanceof CharacterScreen screen) screen.saved();
            else if (mc.gui.screen() instanceof CharacterChoiceScreen choices) {
                choices.owner().saved();
            } else if (mc.gui.screen() instanceof AccountQrScreen qr) qr.owner().saved();
            return;
        }
        // The QR and choice screens pass the update to their owner, which is shown again when the
        // session changed. Each screen gets its own deep copy, so it cannot alter the stored
        // snapshot.
        if (mc.gui.screen() instanceof AccountQrScreen qr) {
            boolean replaced = !qr.owner().sameSession(snapshot);
            qr.owner().update(snapshot.deepCopy());
            if (replaced) mc.setScreenAndShow(qr.owner());
        } else if (mc.gui.screen() instanceof CharacterChoiceScreen choices) {
            boolean replaced = !choices.owner().sameSession(snapshot);
            choices.owner().update(snapshot.deepCopy());
            if (replaced) mc.setScreenAndShow(choices.owner());
        } else if (mc.gui.screen() instanceof CharacterScreen screen) {
            screen.update(snapshot.deepCopy());
        } else mc.setScreenAndShow(new CharacterScreen(mc.gui.screen(), snapshot.deepCopy()));
    }

    /** Sends an account action and returns its nonce, or an empty string when no session is open. */
    public static String request(String action, JsonElement argument) {
        session();
        if (sender == null || snapshot == null || connection == null) return "";
        // A random UUID per call lets the caller match the reply. The argument is sent as JSON
        // text together with the current session token.
        String nonce = UUID.randomUUID().toString();
        sender.accept(new AccountPayloads.Request(
                snapshot.get("session").getAsString(), nonce, action, argument.toString()));
        return nonce;
    }

    public static void preview(RemotePlayer player, Appearance appearance) {
        preview = player;
        previewAppearance = appearance;
    }
    public static void endPreview() { preview = null; previewAppearance = null; }

    private static String key(Appearance appearance) {
        String cached = keys.get(appearance);
        if (cached != null) return cached;
        try {
            // SHA-256 hex of the appearance JSON with name, title and emblem set to empty strings,
            // so two players who differ only in those fields share one composed texture.
            String computed = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(
                    appearance.change("name", new JsonPrimitive(""))
                            .change("title", new JsonPrimitive(""))
                            .change("emblem", new JsonPrimitive(""))
                            .json().getBytes(StandardCharsets.UTF_8)));
            keys.put(appearance, computed);
            if (keys.size() > 192) keys.remove(keys.keySet().iterator().next());
            return computed;
        } catch (NoSuchAlgorithmException e) { throw new AssertionError(e); }
    }

    private static Identifier texture(Appearance appearance) {
        String key = key(appearance);
        Identifier cached = textures.get(key);
        if (cached != null) return cached;
        // When the queue is full and both threads are busy, nothing is submitted and the caller
        // keeps the original skin until a later call succeeds. The catch below covers a rejection
        // that still slips past this check.
        if (workers.getQueue().remainingCapacity() == 0
                && workers.getActiveCount() >= workers.getMaximumPoolSize()) return null;
        if (!pending.add(key)) return null;
        long generation = epoch;
        try {
            workers.execute(() -> {
            // Only the PNG composition runs on the worker; every map update is posted back to the
            // client thread.
            byte[] png; try { png = AppearanceComposer.png(appearance, 256); }
            catch (RuntimeException problem) {
                Minecraft.getInstance().execute(() -> {
                    // Clears the pending mark only within the same epoch, because after clear()
                    // the key may already be pending again for the new connection.
                    if (generation == epoch) pending.remove(key);
                });
                return;
            }
            Minecraft.getInstance().execute(() -> {
                // A result from before a clear() is dropped, so no texture is registered for a
                // connection it does not belong to.
                if (generation != epoch) return;
                pending.remove(key);
                try {
                    NativeImage image = NativeImage.read(new ByteArrayInputStream(png));
                    Identifier id = Identifier.parse("braritec_rpg:character/generated/" + key);
                    Minecraft.getInstance().getTextureManager().register(
                            id, new DynamicTexture(() -> "Forest modular appearance", image));
                    textures.put(key, id);
                    while (textures.size() > 64) {
                        String oldest = textures.keySet().iterator().next();
                        Minecraft.getInstance().getTextureManager().release(textures.remove(oldest));
                    }
                } catch (IOException e) {
                    // No texture is cached, so skin() keeps returning the original skin.
                    LogUtils.getLogger().warn("Character material could not be decoded; original skin retained");
                }
            });
        });
        } catch (RejectedExecutionException busy) { pending.remove(key); }
        // A new texture is never returned on the call that schedules it. The first call returns
        // null, and a later call finds the id in textures.
        return null;
    }

    public static PlayerSkin skin(AbstractClientPlayer player, PlayerSkin original) {
        session();
        // The preview player, compared by reference, uses the preview appearance; every other
        // player uses their last published appearance, if there is one.
        Appearance appearance = player == preview ? previewAppearance
                : players.containsKey(player.getUUID()) ? players.get(player.getUUID()).appearance() : null;
        if (appearance == null || appearance.original()) return original;
        Identifier texture = texture(appearance);
        if (texture == null) return original;
        // Only the body texture and model shape change; cape, elytra and the secure flag come from
        // the original skin. A slim appearance selects SLIM, otherwise WIDE.
        return new PlayerSkin(new Texture(texture), original.cape(), original.elytra(),
                appearance.slim() ? PlayerModelType.SLIM : PlayerModelType.WIDE, original.secure());
    }
}
