/*
 * Reads the persisted quarantine assignments that decide where an official player may play. The
 * file is a small JSON document, {"schema":1,"assignments":[{"player":"<uuid>","until":<epoch
 * second>}],"mac":"<hex>"}, whose mac is an HMAC-SHA256 over the sorted assignments with a key
 * derived from the operator's transfer secret. A file that was edited without that secret, or is
 * malformed, is refused as a whole: the constructor then stops startup and refresh throws, so a
 * tampered file can neither release a quarantined player nor be silently ignored. A missing file
 * means nobody is assigned. Assignments are written by the review process; this store only reads
 * them and removes ones that have run out. All methods are synchronized on the store.
 */
package dev.braritec.rpg.official;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import dev.braritec.rpg.classarena.ArenaFiles;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class OfficialRealmAssignmentStore {
    public enum Status {
        /** No assignment: the player belongs to the primary realm. */
        NONE,
        /** An assignment whose end is still in the future. */
        QUARANTINE,
        /** An assignment whose end has passed and that may be released. */
        EXPIRED
    }

    private static final int SCHEMA = 1;
    private static final long MAX_FILE_BYTES = 4L * 1024L * 1024L;
    private static final int MAX_ASSIGNMENTS = 100_000;
    private static final byte[] KEY_LABEL = "forest-official-realm-assignments-v1".getBytes(StandardCharsets.UTF_8);

    private final Path file;
    private final SecretKeySpec key;
    /** Player to the epoch second their quarantine ends, as last read and verified. */
    private Map<UUID, Long> assignments = Map.of();

    /** Reads and verifies the file at once, so a bad file stops startup. */
    public OfficialRealmAssignmentStore(Path file, byte[] secret) {
        if (file == null) throw new IllegalArgumentException("Assignment file is required");
        if (secret == null || secret.length < 32) {
            throw new IllegalArgumentException("The transfer secret must contain at least 32 bytes");
        }
        this.file = file;
        this.key = new SecretKeySpec(hmac(new SecretKeySpec(secret, "HmacSHA256"), KEY_LABEL), "HmacSHA256");
        refresh();
    }

    /**
     * Rereads the file. Any read, format or signature failure throws IllegalStateException and
     * leaves the previous verified assignments in place.
     */
    public synchronized void refresh() {
        assignments = load();
    }

    public synchronized Status status(UUID player, Instant now) {
        if (player == null || now == null) throw new IllegalArgumentException("Player and time are required");
        Long until = assignments.get(player);
        if (until == null) return Status.NONE;
        return until > now.getEpochSecond() ? Status.QUARANTINE : Status.EXPIRED;
    }

    /**
     * Removes the player's assignment if it has ended and writes the file back signed; returns
     * whether an assignment was released. The file is reread first so a change written meanwhile
     * is kept. A failed write throws UncheckedIOException and releases nothing.
     */
    public synchronized boolean expire(UUID player, Instant now) {
        if (player == null || now == null) throw new IllegalArgumentException("Player and time are required");
        Map<UUID, Long> current = load();
        assignments = current;
        Long until = current.get(player);
        if (until == null || until > now.getEpochSecond()) return false;
        TreeMap<String, Long> next = new TreeMap<>();
        for (Map.Entry<UUID, Long> entry : current.entrySet()) next.put(entry.getKey().toString(), entry.getValue());
        next.remove(player.toString());
        try {
            ArenaFiles.atomic(file, encode(next));
        } catch (IOException exception) {
            throw new UncheckedIOException("Unable to persist released quarantine assignment", exception);
        }
        assignments = byPlayer(next);
        return true;
    }

    private Map<UUID, Long> load() {
        try {
            if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) return Map.of();
            if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                throw new IllegalStateException("Realm assignment file is not a regular file");
            }
            if (Files.size(file) > MAX_FILE_BYTES) {
                throw new IllegalStateException("Realm assignment file is too large");
            }
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            if (root.get("schema") == null || root.get("schema").getAsInt() != SCHEMA) {
                throw new IllegalStateException("Unsupported realm assignment schema");
            }
            JsonArray list = root.getAsJsonArray("assignments");
            if (list == null || list.size() > MAX_ASSIGNMENTS) {
                throw new IllegalStateException("Realm assignment list is missing or too long");
            }
            // Keyed by the canonical lowercase UUID text, so the signed order is plain text order.
            TreeMap<String, Long> parsed = new TreeMap<>();
            for (JsonElement element : list) {
                JsonObject entry = element.getAsJsonObject();
                String player = UUID.fromString(entry.get("player").getAsString()).toString();
                long until = entry.get("until").getAsLong();
                if (until < 0L || parsed.put(player, until) != null) {
                    throw new IllegalStateException("Realm assignment entry is invalid or repeated");
                }
            }
            JsonElement mac = root.get("mac");
            if (mac == null || !mac.getAsString().matches("[0-9a-f]{64}")
                    || !MessageDigest.isEqual(signature(parsed), HexFormat.of().parseHex(mac.getAsString()))) {
                throw new IllegalStateException("Realm assignment signature is invalid");
            }
            return byPlayer(parsed);
        } catch (IOException exception) {
            throw new IllegalStateException("Unable to read realm assignments", exception);
        } catch (IllegalStateException exception) {
            throw exception;
        } catch (RuntimeException malformed) {
            // Gson and UUID parsing report bad structure with several unchecked types.
            throw new IllegalStateException("Realm assignment file is malformed", malformed);
        }
    }

    private static Map<UUID, Long> byPlayer(TreeMap<String, Long> values) {
        Map<UUID, Long> result = new HashMap<>();
        for (Map.Entry<String, Long> entry : values.entrySet()) result.put(UUID.fromString(entry.getKey()), entry.getValue());
        return Map.copyOf(result);
    }

    private byte[] encode(TreeMap<String, Long> values) {
        JsonObject root = new JsonObject();
        root.addProperty("schema", SCHEMA);
        JsonArray list = new JsonArray();
        for (Map.Entry<String, Long> entry : values.entrySet()) {
            JsonObject item = new JsonObject();
            item.add("player", new JsonPrimitive(entry.getKey()));
            item.add("until", new JsonPrimitive(entry.getValue()));
            list.add(item);
        }
        root.add("assignments", list);
        root.addProperty("mac", HexFormat.of().formatHex(signature(values)));
        return (root + "\n").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The signed text is one "<uuid>|<until>" line per assignment in UUID order, after a header
     * line, sorted as lowercase text, so neither the order in the file nor its formatting affects
     * the mac.
     */
    private byte[] signature(TreeMap<String, Long> values) {
        StringBuilder canonical = new StringBuilder("forest-realm-assignments-v1\n");
        for (Map.Entry<String, Long> entry : values.entrySet()) {
            canonical.append(entry.getKey()).append('|').append(entry.getValue()).append('\n');
        }
        return hmac(key, canonical.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] hmac(SecretKeySpec key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(key);
            return mac.doFinal(data);
        } catch (GeneralSecurityException impossible) {
            throw new IllegalStateException("HmacSHA256 unavailable", impossible);
        }
    }
}
