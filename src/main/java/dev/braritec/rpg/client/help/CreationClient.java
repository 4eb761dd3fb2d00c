/*
 * Keeps the single in-flight request to the server's creation service. request sends JSON through
 * the transport port, or as chunked uploads for large imports, and records the pending id,
 * callback, connection and send time. accept matches a reply by id and connection, stores the
 * returned ticket for the next request, and hands the document to the callback. tick and busy fail
 * the pending request locally with "context" after a connection change or "timeout" after 30
 * seconds.
 */
package dev.braritec.rpg.client.help;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.braritec.rpg.building.community.CreationPayload;
import dev.braritec.rpg.building.community.CreationUpload;
import dev.braritec.rpg.classarena.ArenaFiles;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;

public final class CreationClient {
    /**
     * Both ports are no-ops until they are wired, so requests sent before then only end by
     * timeout.
     */
    private static Consumer<CreationPayload.Request> transport = p -> {};
    private static Consumer<CreationUpload> upload = p -> {};
    /**
     * ticket is echoed with every request and reset to the zero UUID on a new connection. pending
     * is the in-flight request id, or null when idle.
     */
    private static UUID ticket = new UUID(0, 0), pending;
    private static Consumer<JsonObject> recipient;
    private static Object connection;
    private static long sent;

    public static void transport(Consumer<CreationPayload.Request> port) { transport = Objects.requireNonNull(port); }
    public static void upload(Consumer<CreationUpload> port) { upload = Objects.requireNonNull(port); }

    public static void tick() {
        if (pending == null) return;
        Minecraft client = Minecraft.getInstance();
        // A changed or missing connection gives "context". Otherwise a request sent 31 seconds ago
        // gives "timeout".
        String reason = client.getConnection() == null || client.getConnection() != connection ? "context"
                : System.nanoTime() - sent >= 30_000_000_000L ? "timeout" : "";
        if (reason.isEmpty()) return;
        // The callback is captured before close clears recipient, so it still receives the local
        // failure.
        Consumer<JsonObject> callback = recipient;
        close();
        if (callback != null) local(callback, reason);
    }
    public static boolean busy() { tick(); return pending != null; }

    public static void request(String action, JsonObject data, Consumer<JsonObject> callback) {
        Minecraft client = Minecraft.getInstance();
        if (client.getConnection() == null) { local(callback, "context"); return; }
        if (busy()) { local(callback, "busy"); return; }
        if (connection != client.getConnection()) {
            connection = client.getConnection();
            ticket = new UUID(0, 0);
        }
        String json = data.toString();
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        // Payloads over 280000 bytes are refused before any state changes. Those up to 24000 bytes
        // go in one request.
        if (bytes.length > 280000) {
            JsonObject failure = new JsonObject();
            failure.addProperty("local", true);
            failure.addProperty("status", "file_bounds");
            failure.add("data", new JsonObject());
            callback.accept(failure);
            return;
        }
        pending = UUID.randomUUID();
        recipient = callback;
        sent = System.nanoTime();
        if (bytes.length <= 24000) {
            transport.accept(new CreationPayload.Request(pending, ticket, action, json));
        } else if (action.equals("import")) {
            // Large imports are sent as 8192-byte parts with a checksum of the whole document.
            String sha = ArenaFiles.sha(bytes);
            // Rounds up. For example, 30000 bytes make 4 parts, and the last one holds 5424 bytes.
            int parts = (bytes.length + 8192 - 1) / 8192;
            for (int part = 0; part < parts; part++)
                upload.accept(new CreationUpload(pending, ticket, part, parts, bytes.length, sha,
                        Arrays.copyOfRange(bytes, part * 8192,
                                Math.min(bytes.length, (part + 1) * 8192))));
        } else {
            // Large non-import payloads are never sent, so the pending state set above is cleared
            // again.
            close();
            local(callback, "file_bounds");
        }
    }

    private static void local(Consumer<JsonObject> callback, String code) {
        JsonObject reply = new JsonObject();
        reply.addProperty("local", true);
        reply.addProperty("status", code);
        reply.add("data", new JsonObject());
        callback.accept(reply);
    }

    public static void accept(CreationPayload.Reply reply) {
        Minecraft client = Minecraft.getInstance();
        if (client.getConnection() == null) return;
        // A zero request id from the server drops any pending request and opens the gallery over
        // the current screen.
        if (reply.request().equals(new UUID(0, 0))) {
            close();
            client.setScreenAndShow(new CommunityGalleryScreen(client.gui.screen()));
            return;
        }
        // Replies for another connection or an older request are ignored.
        if (client.getConnection() != connection || !Objects.equals(pending, reply.request())) return;
        pending = null;
        Consumer<JsonObject> callback = recipient;
        recipient = null;
        JsonObject doc = JsonParser.parseString(reply.json()).getAsJsonObject();
        // Every accepted reply must carry a ticket string, and it becomes the ticket for the next
        // request.
        ticket = UUID.fromString(doc.get("ticket").getAsString());
        if (callback != null) callback.accept(doc);
    }

    public static void acceptForConnection(CreationPayload.Reply reply, Connection expected) {
        Minecraft client = Minecraft.getInstance();
        // Forwards only while the client is still on the network connection the reply arrived for.
        if (client.getConnection() != null && client.getConnection().getConnection() == expected) accept(reply);
    }

    public static void metadata(JsonObject target, JsonObject reply) {
        JsonObject d = reply.getAsJsonObject("data");
        if (d == null || !d.has("entry")) return;
        JsonObject entry = d.getAsJsonObject("entry");
        // Copies the revision, visibility, review and edit flags of the reply entry onto target.
        // It does nothing without data.entry.
        for (String key : List.of("revision", "visibility", "review", "editable", "reviewable"))
            target.add(key, entry.get(key));
    }

    /**
     * The dropped callback is not notified, and a late reply then fails the pending match and is
     * ignored.
     */
    public static void close() { pending = null; recipient = null; }

    private CreationClient() {}
}
