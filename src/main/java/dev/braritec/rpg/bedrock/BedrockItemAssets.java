/*
 * Reads item_catalog.json from the classpath, requires schema version 1, validates every entry,
 * and returns them as an unmodifiable map keyed by id in file order. A missing resource, wrong
 * version, malformed or duplicate entry, empty list or read failure ends as IllegalStateException,
 * so callers get either the whole validated catalog or no catalog at all.
 */
package dev.braritec.rpg.bedrock;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Loads and validates the bundled Bedrock item catalog. */
public final class BedrockItemAssets {
    public static final String RESOURCE = "/data/braritec_rpg/bedrock/item_catalog.json";
    private BedrockItemAssets() {}

    public static Map<String, Entry> load() {
        try (InputStream stream = BedrockItemAssets.class.getResourceAsStream(RESOURCE)) {
            if (stream == null) throw new IllegalStateException("Missing Bedrock item asset catalog");
            JsonObject root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            if (root.get("schemaVersion").getAsInt() != 1) throw new IllegalStateException("Unsupported Bedrock catalog");
            // LinkedHashMap keeps entries in the order the catalog lists them.
            Map<String, Entry> entries = new LinkedHashMap<>();
            for (JsonElement value : root.getAsJsonArray("entries")) {
                JsonObject row = value.getAsJsonObject();
                String id = row.get("id").getAsString();
                String texture = row.get("texture").getAsString();
                String name = row.get("displayName").getAsString();
                // Accepts, for example, id braritec_rpg:iron_sword with texture
                // braritec_rpg:item/weapons/iron_sword; the texture must contain item/ or block/
                // after the namespace, and isBlank also rejects a name made only of whitespace.
                if (!id.matches("braritec_rpg:[a-z0-9_]+") || !texture.matches("[a-z0-9_]+:(item|block)/[a-z0-9_]+(/[a-z0-9_]+)*") || name.isBlank())
                    throw new IllegalStateException("Invalid Bedrock catalog entry: " + id);
                Entry entry = new Entry(id, texture, name);
                // putIfAbsent returns the earlier entry on a repeated id, which aborts the whole
                // load.
                if (entries.putIfAbsent(id, entry) != null) throw new IllegalStateException("Duplicate Bedrock item " + id);
            }
            if (entries.isEmpty()) throw new IllegalStateException("Empty Bedrock item catalog");
            return Collections.unmodifiableMap(entries);
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot read Bedrock item assets", failure);
        }
    }

    public record Entry(String id, String texture, String displayName) {
        /**
         * For braritec_rpg:iron_sword, path gives iron_sword and icon gives
         * braritec_rpg_iron_sword; ids from load always contain the colon.
         */
        public String path() { return id.substring(id.indexOf(':') + 1); }
        public String icon() { return "braritec_rpg_" + path(); }
    }
}
