/*
 * Builds, during class initialisation, a map from bestiary id to four sounds (ambient, hurt,
 * death, windup). It first reads named sound families from a bundled JSON file, then points each
 * entry id at one family. It checks that every id from CanonicalBestiary.all() has an entry, so
 * the four lookups by BestiaryKind id find a record for those kinds. An empty sound name in a
 * family becomes a null sound.
 */
package dev.braritec.rpg.creature.bestiary;

import java.io.InputStream;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/** Sounds for each canonical bestiary entry, loaded from a bundled catalogue. */
public final class CanonicalSounds {
    private record Sounds(SoundEvent ambient, SoundEvent hurt, SoundEvent death, SoundEvent windup) {}
    private static final Map<String, Sounds> ALL = load();
    /**
     * An empty name means "no sound" and yields null; any other name becomes a variable-range
     * event in the minecraft namespace.
     */
    private static SoundEvent sound(String name) {
        return name.isEmpty() ? null : SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath("minecraft", name));
    }
    private static Map<String, Sounds> load() {
        try (InputStream stream = CanonicalSounds.class.getResourceAsStream("/data/braritec_rpg/balance/canonical_audio.json")) {
            if (stream == null) throw new IllegalStateException("Missing body audio");
            // Reads one byte over the 65536 limit, so an oversized file is rejected rather than
            // truncated.
            byte[] bytes = stream.readNBytes(65537);
            if (bytes.length > 65536) throw new IllegalStateException("Body audio bounds");
            com.google.gson.JsonObject root = com.google.gson.JsonParser.parseString(new String(bytes, java.nio.charset.StandardCharsets.UTF_8))
                    .getAsJsonObject();
            if (root.get("schema").getAsInt() != 1) throw new IllegalStateException("Body audio schema");
            // Families are looked up by name, so several entries can share one Sounds record.
            java.util.HashMap<String, Sounds> families = new java.util.HashMap<>();
            for (var entry : root.getAsJsonObject("families").entrySet()) {
                var o = entry.getValue().getAsJsonObject();
                families.put(entry.getKey(), new Sounds(sound(o.get("ambient").getAsString()), sound(o.get("hurt").getAsString()),
                        sound(o.get("death").getAsString()), sound(o.get("windup").getAsString())));
            }
            java.util.HashMap<String, Sounds> out = new java.util.HashMap<>();
            for (var entry : root.getAsJsonArray("entries")) {
                var o = entry.getAsJsonObject();
                var family = families.get(o.get("family").getAsString());
                // Rejects an entry whose family is not defined, and an id that appears twice,
                // since put returns the earlier value.
                if (family == null || out.put(o.get("id").getAsString(), family) != null) throw new IllegalStateException("Body audio identity");
            }
            // Every bestiary definition must have audio; extra audio ids that have no definition
            // are allowed.
            for (CanonicalBestiary.Definition entry : CanonicalBestiary.all())
                if (!out.containsKey(entry.id())) throw new IllegalStateException("Missing body audio identity");
            return java.util.Map.copyOf(out);
        } catch (Exception invalid) {
            throw new ExceptionInInitializerError(invalid);
        }
    }
    /**
     * For an id missing from the map, get returns null and reading the field throws
     * NullPointerException; a family with an empty name returns null here.
     */
    public static SoundEvent ambient(BestiaryKind kind) { return ALL.get(kind.id).ambient; }
    public static SoundEvent hurt(BestiaryKind kind) { return ALL.get(kind.id).hurt; }
    public static SoundEvent death(BestiaryKind kind) { return ALL.get(kind.id).death; }
    public static SoundEvent windup(BestiaryKind kind) { return ALL.get(kind.id).windup; }
    private CanonicalSounds() {}
}
