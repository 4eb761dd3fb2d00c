/*
 * Parses and checks a JSON catalog mapping each texture resolution to an ExternalPackManifest. It
 * keeps one embedded copy, loaded lazily from the class path, which must agree with
 * ExternalPackManifest.embedded() at 512. The catalog is then used to check pack requests,
 * downloads and the client's selected packs. canonicalSelection rewrites any lower-quality
 * official selection into the 512 variant's identities, so later code sees only one set of IDs.
 */
package dev.braritec.rpg.resourcepack;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Approved catalog of texture quality variants, each an eight-part HD manifest. */
public record ExternalPackCatalog(String sha256, Map<Integer, ExternalPackManifest> variants) {
    public static final String RESOURCE = "/forest-resource-pack-qualities.json";
    public static final List<Integer> RESOLUTIONS = List.of(512, 256, 128, 64, 32, 16);

    public ExternalPackCatalog {
        // The keys are compared as an ordered list, so the catalog must hold exactly these six
        // resolutions in descending order from 512 to 16; a JSON file listing 256 before 512 is
        // rejected even if it is otherwise complete.
        if (sha256 == null || !sha256.matches("[a-f0-9]{64}") || !new ArrayList<>(variants.keySet()).equals(RESOLUTIONS))
            throw new IllegalArgumentException("Invalid approved texture quality catalog");
        variants = Collections.unmodifiableMap(new LinkedHashMap<>(variants));
        if (variants.values().stream().anyMatch(m -> m.parts().size() != 8))
            throw new IllegalArgumentException("Each quality must contain eight complete parts");
    }

    public static ExternalPackCatalog parse(byte[] data) {
        // The 65536-byte cap also catches oversized embedded resources, which are read with one
        // extra byte.
        if (data.length == 0 || data.length > 65536) throw new IllegalArgumentException("Invalid quality catalog size");
        JsonObject json = JsonParser.parseString(new String(data, StandardCharsets.UTF_8)).getAsJsonObject();
        if (json.get("schema").getAsInt() != 1 || json.get("defaultResolution").getAsInt() != 512)
            throw new IllegalArgumentException("Unsupported quality catalog");
        Map<Integer, ExternalPackManifest> parsed = new LinkedHashMap<>();
        for (JsonElement item : json.getAsJsonArray("variants")) {
            JsonObject object = item.getAsJsonObject();
            int resolution = object.get("resolution").getAsInt();
            if (parsed.putIfAbsent(resolution, ExternalPackManifest.parse(object.get("manifest").toString())) != null)
                throw new IllegalArgumentException("Duplicate texture resolution");
        }
        // The recorded digest is the SHA-256 of the exact input bytes in lowercase hex, which the
        // constructor's pattern requires.
        try { return new ExternalPackCatalog(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data)), parsed); }
        catch (NoSuchAlgorithmException impossible) { throw new IllegalStateException(impossible); }
    }

    /**
     * Holder class, so the catalog is read and validated once, on the first call to embedded(); a
     * failure there surfaces as an initialization error on that call.
     */
    private static final class Embedded {
        private static final ExternalPackCatalog VALUE = read();
        private static ExternalPackCatalog read() {
            try (InputStream input = ExternalPackCatalog.class.getResourceAsStream(RESOURCE)) {
                if (input == null) throw new IllegalStateException("Missing approved texture qualities");
                var catalog = parse(input.readNBytes(65537));
                // Record equality compares the hash and the full part list, so the 512 entry must
                // be identical to the standalone HD descriptor.
                if (!catalog.at(512).equals(ExternalPackManifest.embedded()))
                    throw new IllegalStateException("512 quality differs from the original HD descriptor");
                return catalog;
            } catch (Exception failure) { throw new IllegalStateException("Cannot validate texture quality catalog", failure); }
        }
    }
    public static ExternalPackCatalog embedded() { return Embedded.VALUE; }
    public ExternalPackManifest at(int resolution) {
        var value = variants.get(resolution);
        if (value == null)
            throw new IllegalArgumentException("Unsupported texture resolution: " + resolution);
        return value;
    }
    public static int preferredResolution() {
        // The default is 256 when a LAN settings file exists and 512 otherwise; any other value,
        // including an unlisted number, is rejected instead of parsed.
        String value = System.getProperty("braritec.resourcePack.quality",
                LanServerSettings.local().isPresent() ? "256" : "512");
        if (!List.of("512", "256", "128", "64", "32", "16").contains(value))
            throw new IllegalArgumentException("Choose an official texture resolution in the launcher");
        return Integer.parseInt(value);
    }

    public boolean owns(UUID id) { return variants.values().stream().anyMatch(m -> m.byId(id) != null); }
    /**
     * Every variant checks the request, so a known part ID must satisfy its own variant, and an
     * official SHA-1 cannot appear under a foreign ID in any variant.
     */
    public void validateRequest(UUID id, String sha1, String url, boolean required) {
        for (var manifest : variants.values()) manifest.validateRequest(id, sha1, url, required);
    }
    /**
     * Only the first variant that lists this SHA-1 verifies the file; a file whose SHA-1 is in no
     * variant passes unchecked.
     */
    public void verifyDownloaded(String sha1, String url, Path file) {
        for (var manifest : variants.values())
            if (manifest.parts().stream().anyMatch(part -> part.sha1().equals(sha1))) {
                manifest.verifyDownloaded(sha1, url, file);
                return;
            }
    }

    public record ObservedPack(String id, String contentSha256) {}
    /** Maps a complete, in-order official quality selection onto the 512 variant's pack identities. */
    public List<ObservedPack> canonicalSelection(List<ObservedPack> observed) {
        List<ObservedPack> selected = observed.stream()
                .map(p -> new ObservedPack(PackIdentityRules.stableId(p.id()), p.contentSha256())).toList();
        List<ObservedPack> official = selected.stream().filter(s -> variants.values().stream()
                .anyMatch(m -> m.parts().stream().anyMatch(p -> s.id().equals("server/" + p.id())))).toList();
        if (official.isEmpty()) return selected;
        // A variant matches only when the official packs equal its parts in count, order, stable
        // ID and content hash; any other official subset throws.
        ExternalPackManifest matched = variants.values().stream().filter(m -> {
            if (official.size() != m.parts().size()) return false;
            for (int i = 0; i < official.size(); i++) {
                var part = m.parts().get(i);
                if (!official.get(i).id().equals("server/" + part.id())
                        || !official.get(i).contentSha256().equals(part.contentSha256())) return false;
            }
            return true;
        }).findFirst().orElseThrow(() -> new IllegalStateException("Incomplete, mixed, reordered or modified official texture quality"));

        // Example: the eight 256 parts in order plus one user pack; each official pack is replaced
        // by the 512 part at the same index, while the user pack keeps its place and hash.
        List<ObservedPack> result = new ArrayList<>();
        for (var pack : selected) {
            int index = -1;
            for (int i = 0; i < matched.parts().size(); i++)
                if (pack.id().equals("server/" + matched.parts().get(i).id())) { index = i; break; }
            if (index < 0) result.add(pack);
            else {
                var canonical = at(512).parts().get(index);
                result.add(new ObservedPack("server/" + canonical.id(), canonical.contentSha256()));
            }
        }
        return List.copyOf(result);
    }
}
