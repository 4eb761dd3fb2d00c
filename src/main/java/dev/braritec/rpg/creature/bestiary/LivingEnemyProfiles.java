/*
 * Loads forest enemy tuning once from a bundled JSON resource while the class initialises. It
 * checks size, schema, per-entry bounds and duplicates, and requires the ids to match the forest
 * BestiaryKind ids exactly. Any failure throws during initialisation, so the first use of the
 * class fails rather than running with partial data.
 */
package dev.braritec.rpg.creature.bestiary;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

public final class LivingEnemyProfiles {
    public record Profile(String id, int windup, int recovery, double reach, String role, String response, String ambient, String hurt, String death, String windupSound) {
        /**
         * Bounds: windup 20–60, recovery 30–100, finite reach 2–12; every sound must be empty,
         * meaning none, or use lowercase resource-path characters.
         */
        public Profile {
            if (id == null || !id.matches("forest_[a-z_]+") || windup < 20 || windup > 60 || recovery < 30
                    || recovery > 100 || !Double.isFinite(reach) || reach < 2D || reach > 12D || role == null || response == null) {
                throw new IllegalArgumentException("Original enemy profile bounds");
            }
            for (var sound : List.of(ambient, hurt, death, windupSound)) {
                if (!sound.isEmpty() && !sound.matches("[a-z0-9_.]+")) throw new IllegalArgumentException("Original enemy native sound");
            }
        }
    }

    private static final Map<String, Profile> ALL = load();

    private static Map<String, Profile> load() {
        try (InputStream in = LivingEnemyProfiles.class.getResourceAsStream("/data/braritec_rpg/balance/living_enemies.json")) {
            if (in == null) throw new IllegalStateException("Missing original Forest enemy profiles");
            // Asking for one byte over the 16384 limit is enough to show the file is too large
            // without reading all of it.
            byte[] bytes = in.readNBytes(16385);
            if (bytes.length > 16384) throw new IllegalArgumentException("Original enemy profile size");
            JsonObject root = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
            if (root.get("schema").getAsInt() != 1) throw new IllegalArgumentException("Original enemy profile schema");
            LinkedHashMap<String, Profile> result = new LinkedHashMap<>();
            for (JsonElement e : root.getAsJsonArray("entries")) {
                Profile p = new Gson().fromJson(e, Profile.class);
                // putIfAbsent returns the earlier entry when an id repeats, which rejects
                // duplicates.
                if (result.putIfAbsent(p.id(), p) != null) throw new IllegalArgumentException("Duplicate original enemy");
            }
            var expected = new HashSet<String>();
            for (BestiaryKind k : BestiaryKind.values()) if (k.origin == BestiaryKind.Origin.FOREST) expected.add(k.id);
            // Six entries whose ids equal the forest kind ids exactly; any missing or extra kind
            // fails.
            if (result.size() != 6 || !result.keySet().equals(expected)) throw new IllegalArgumentException("Six exact original Forest profiles required");
            return Map.copyOf(result);
        } catch (IOException error) {
            throw new ExceptionInInitializerError(error);
        }
    }

    /**
     * Returns null for any kind whose id is not among the loaded forest entries.
     */
    public static Profile of(BestiaryKind kind) { return ALL.get(kind.id); }

    public static SoundEvent sound(String id) {
        // Empty means no sound and gives null; otherwise it builds a variable-range event in the
        // default namespace.
        return id.isEmpty() ? null : SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace(id));
    }

    private LivingEnemyProfiles() {}
}
