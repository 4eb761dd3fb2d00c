/*
 * One exchange of Aurora access data between the hub and the subscriber world: the second it was
 * generated, each subscriber's paid-until second and each subscriber's visual. The hub writes it
 * as the access feed and the world answers with a ready file of the players it will accept. Both
 * are JSON documents tagged with their kind, so a feed can never be read as a ready file or the
 * reverse, and both are written atomically through ArenaFiles. Reading validates every entry and
 * reports any problem as IOException, which the service treats as "source unavailable". allows is
 * the gate itself: the data must be fresh and the player's subscription must end after now.
 */
package dev.braritec.rpg.official.aurora;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.braritec.rpg.classarena.ArenaFiles;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public record AuroraSnapshot(long generatedAt, Map<UUID, Long> subscribers, Map<UUID, AuroraVisual> visuals) {
    private static final int SCHEMA = 1;
    private static final String FEED = "aurora-access";
    private static final String READY = "aurora-world-ready";
    /** Same cap the hub applies before publishing. */
    private static final int MAX_SUBSCRIBERS = 8192;
    /** 8192 visuals of at most 4096 characters each, plus the entry overhead. */
    private static final long MAX_FILE_BYTES = 48L * 1024L * 1024L;
    /** Tolerated clock difference between hub and world when a document looks generated ahead of now. */
    private static final long FUTURE_SKEW_SECONDS = 5L;

    /**
     * Every visual must belong to a listed subscriber, and nothing may be null; the maps are
     * copied so the snapshot cannot change after it is built.
     */
    public AuroraSnapshot {
        if (generatedAt < 0L || subscribers == null || visuals == null
                || subscribers.size() > MAX_SUBSCRIBERS) {
            throw new IllegalArgumentException("Invalid Aurora snapshot");
        }
        subscribers = Map.copyOf(subscribers);
        visuals = Map.copyOf(visuals);
        if (!subscribers.keySet().containsAll(visuals.keySet())) {
            throw new IllegalArgumentException("Aurora visuals must belong to listed subscribers");
        }
    }

    /**
     * The data is fresh when it is at most maximumAge seconds old and not dated ahead of now by
     * more than the tolerated skew. A non-positive maximum age is never fresh.
     */
    public boolean fresh(long now, long maximumAge) {
        return maximumAge > 0L && generatedAt <= now + FUTURE_SKEW_SECONDS && now - generatedAt <= maximumAge;
    }

    /** Fresh data listing the player with a subscription that ends after now. */
    public boolean allows(UUID player, long now, long maximumAge) {
        if (player == null || !fresh(now, maximumAge)) return false;
        Long until = subscribers.get(player);
        return until != null && until > now;
    }

    public static AuroraSnapshot read(Path path) throws IOException {
        return read(path, FEED);
    }

    public static AuroraSnapshot readReady(Path path) throws IOException {
        return read(path, READY);
    }

    public void write(Path path) throws IOException {
        ArenaFiles.atomic(path, encode(FEED));
    }

    public void writeReady(Path path) throws IOException {
        ArenaFiles.atomic(path, encode(READY));
    }

    private byte[] encode(String kind) {
        JsonObject root = new JsonObject();
        root.addProperty("schema", SCHEMA);
        root.addProperty("kind", kind);
        root.addProperty("generatedAt", generatedAt);
        JsonArray subscriberList = new JsonArray();
        for (Map.Entry<UUID, Long> entry : subscribers.entrySet()) {
            JsonObject item = new JsonObject();
            item.addProperty("player", entry.getKey().toString());
            item.addProperty("until", entry.getValue());
            subscriberList.add(item);
        }
        root.add("subscribers", subscriberList);
        JsonArray visualList = new JsonArray();
        for (Map.Entry<UUID, AuroraVisual> entry : visuals.entrySet()) {
            JsonObject item = new JsonObject();
            item.addProperty("player", entry.getKey().toString());
            item.addProperty("forest", entry.getValue().forest().toString());
            item.addProperty("revision", entry.getValue().revision());
            item.addProperty("appearance", entry.getValue().value().json());
            visualList.add(item);
        }
        root.add("visuals", visualList);
        return (root + "\n").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Refuses links and non-regular files, oversized files, another kind or schema, repeated
     * players, negative times and any appearance that fails validation.
     */
    private static AuroraSnapshot read(Path path, String kind) throws IOException {
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Aurora exchange file is missing");
        }
        if (Files.size(path) > MAX_FILE_BYTES) throw new IOException("Aurora exchange file is too large");
        try {
            JsonObject root = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8)).getAsJsonObject();
            if (root.get("schema").getAsInt() != SCHEMA || !kind.equals(root.get("kind").getAsString())) {
                throw new IOException("Unexpected Aurora exchange document");
            }
            long generatedAt = root.get("generatedAt").getAsLong();
            Map<UUID, Long> subscribers = new HashMap<>();
            for (JsonElement element : root.getAsJsonArray("subscribers")) {
                JsonObject item = element.getAsJsonObject();
                long until = item.get("until").getAsLong();
                if (until < 0L || subscribers.put(UUID.fromString(item.get("player").getAsString()), until) != null) {
                    throw new IOException("Invalid Aurora subscriber entry");
                }
            }
            Map<UUID, AuroraVisual> visuals = new HashMap<>();
            for (JsonElement element : root.getAsJsonArray("visuals")) {
                JsonObject item = element.getAsJsonObject();
                AuroraVisual visual = new AuroraVisual(
                        UUID.fromString(item.get("forest").getAsString()),
                        item.get("revision").getAsLong(),
                        item.get("appearance").getAsString());
                if (visuals.put(UUID.fromString(item.get("player").getAsString()), visual) != null) {
                    throw new IOException("Repeated Aurora visual entry");
                }
            }
            return new AuroraSnapshot(generatedAt, subscribers, visuals);
        } catch (RuntimeException malformed) {
            // Missing fields, wrong JSON types, bad UUIDs and invalid appearances all arrive here.
            throw new IOException("Malformed Aurora exchange document", malformed);
        }
    }
}
