/*
 * Describes the external HD pack as up to eight content-addressed parts and enforces that
 * description at every stage. parse() checks the JSON header and part order, and the constructor
 * checks every hash, size and derived ID. validateRequest, verifyDownloaded and
 * verifyAppliedContent then compare server requests, downloaded files and applied packs against
 * it, with validateUrl gating every download address. ExternalPackCatalog builds one manifest per
 * quality and runs these checks per variant.
 */
package dev.braritec.rpg.resourcepack;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

// Immutable, content-addressed descriptor of the external HD pack split into size-capped parts.
public record ExternalPackManifest(String assetSetSha256, List<Part> parts) {
    /**
     * 240 MiB, i.e. 251,658,240 bytes; parse() also requires the descriptor's maxPartBytes to
     * equal it.
     */
    public static final int MAX_PART_BYTES = 240 * 1024 * 1024;
    public static final String RESOURCE = "/forest-resource-pack.json";

    public record Part(UUID id, String file, String sha1, String sha256, long bytes, String contentSha256) {}

    public ExternalPackManifest {
        parts = List.copyOf(parts);
        requireHash(assetSetSha256, 64);
        if (parts.isEmpty() || parts.size() > 8) throw new IllegalArgumentException("Invalid HD part count");
        var ids = new HashSet<UUID>();
        var hashes = new HashSet<String>();
        for (var part : parts) {
            requireHash(part.sha1(), 40);
            requireHash(part.sha256(), 64);
            requireHash(part.contentSha256(), 64);
            // Each part must be named after its SHA-256 plus .zip and be 1..MAX_PART_BYTES long,
            // with a unique ID and SHA-1. Its ID must be the name-based UUID of "forest-hd:" plus
            // its SHA-256, so the ID cannot be chosen apart from the content.
            if (!part.file().equals(part.sha256() + ".zip") || part.bytes() <= 0 || part.bytes() > MAX_PART_BYTES
                    || !ids.add(part.id()) || !hashes.add(part.sha1())
                    || !part.id().equals(UUID.nameUUIDFromBytes(("forest-hd:" + part.sha256()).getBytes(StandardCharsets.UTF_8))))
                throw new IllegalArgumentException("Invalid/duplicate content-addressed HD part");
        }
    }

    private static void requireHash(String value, int length) {
        if (value == null || !value.matches("[0-9a-f]{" + length + "}"))
            throw new IllegalArgumentException("Invalid HD content digest");
    }

    public static ExternalPackManifest parse(String json) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        if (root.get("schema").getAsInt() != 1 || !"26.3".equals(root.get("minecraft").getAsString())
                || root.get("packFormat").getAsInt() != 97 || !root.has("packFormatMinor")
                || root.get("packFormatMinor").getAsInt() != 1 || root.get("maxPartBytes").getAsInt() != MAX_PART_BYTES)
            throw new IllegalArgumentException("Unsupported HD descriptor");
        List<Part> parts = new ArrayList<>();
        int previous = -1;
        for (JsonElement item : root.getAsJsonArray("parts")) {
            JsonObject part = item.getAsJsonObject();
            int index = part.get("index").getAsInt();
            // Indexes must rise strictly and stay below 8, but gaps are allowed: 0, 2, 5 passes,
            // while 1, 1 or 3, 2 throws. The index itself is not stored.
            if (index <= previous || index >= 8) throw new IllegalArgumentException("Unordered HD parts");
            previous = index;
            parts.add(new Part(UUID.fromString(part.get("id").getAsString()), part.get("file").getAsString(),
                    part.get("sha1").getAsString(), part.get("sha256").getAsString(),
                    part.get("bytes").getAsLong(), part.get("contentSha256").getAsString()));
        }
        return new ExternalPackManifest(root.get("assetSetSha256").getAsString(), parts);
    }

    private static final class Embedded {
        private static final ExternalPackManifest VALUE = read();
        private static ExternalPackManifest read() {
            try (InputStream input = ExternalPackManifest.class.getResourceAsStream(RESOURCE)) {
                if (input == null) throw new IllegalStateException("Missing external HD descriptor");
                // Reading one byte beyond the limit lets the next check tell an exactly-65536-byte
                // file from a longer one.
                byte[] bytes = input.readNBytes(65537);
                if (bytes.length > 65536) throw new IllegalStateException("Oversized external HD descriptor");
                return parse(new String(bytes, StandardCharsets.UTF_8));
            } catch (Exception exception) { throw new IllegalStateException("Cannot validate external HD descriptor", exception); }
        }
    }
    public static ExternalPackManifest embedded() { return Embedded.VALUE; }

    public static boolean requiredByServer() {
        return Boolean.getBoolean("braritec.resourcePack.required") || Boolean.getBoolean("braritec.official.enabled");
    }

    /** Forced by system property, or while the server's required pack is an official HD part. */
    public static boolean requiredByServer(MinecraftServer server) {
        if (requiredByServer()) return true;
        // Otherwise the pack is required only when the server's configured pack is marked required
        // and its ID belongs to any variant of the embedded catalog.
        return server.getServerResourcePack()
                .filter(pack -> pack.isRequired() && ExternalPackCatalog.embedded().owns(pack.id()))
                .isPresent();
    }

    public Part byId(UUID id) { return parts.stream().filter(p -> p.id().equals(id)).findFirst().orElse(null); }

    /** Checks that an active official part carries the content hash from this descriptor. */
    public void verifyAppliedContent(String packId, String contentSha256) {
        String stable = PackIdentityRules.stableId(packId);
        // Packs whose stable ID matches no part pass untouched; only a known part with a different
        // content hash throws.
        for (Part part : parts)
            if (stable.equals("server/" + part.id()) && !part.contentSha256().equals(contentSha256))
                throw new IllegalStateException("Active official HD content differs from its signed descriptor");
    }

    public static void validateUrl(String url) {
        URI uri = URI.create(url);
        // Plain http is allowed only for loopback hosts when the localTest property is set, or for
        // the exact host and port accepted by the local LAN settings.
        boolean localTest = Boolean.getBoolean("braritec.resourcePack.localTest") && "http".equals(uri.getScheme())
                && ("127.0.0.1".equals(uri.getHost()) || "localhost".equals(uri.getHost()));
        boolean lan = LanServerSettings.local().map(settings -> settings.allowsHttp(uri)).orElse(false);
        // Every accepted address also needs a host and must have no user info, query, fragment or
        // ".." in its path.
        if (("https".equals(uri.getScheme()) || localTest || lan) && uri.getHost() != null
                && uri.getRawUserInfo() == null && uri.getRawFragment() == null && uri.getRawQuery() == null
                && !uri.getPath().contains("..")) return;
        throw new IllegalArgumentException("HD downloads require a credential-free HTTPS content address");
    }

    public String url(Part part) {
        String base = System.getProperty("braritec.resourcePack.baseUrl",
                "https://packs.example/resourcepacks/");
        // The part file name is appended directly, so the base must end with a slash; the default
        // base is used only when the property is unset.
        if (!base.endsWith("/")) throw new IllegalArgumentException("HD base URL must end with /");
        String url = base + part.file();
        validateUrl(url);
        return url;
    }

    public void validateRequest(UUID id, String sha1, String url, boolean required) {
        Part part = byId(id);
        // An unknown ID is allowed only if it does not reuse an official SHA-1, so an official
        // file cannot be served under another ID.
        if (part == null) {
            if (parts.stream().anyMatch(p -> p.sha1().equals(sha1)))
                throw new IllegalStateException("Official HD hash assigned to an unexpected pack ID");
            return;
        }
        validateUrl(url);
        // A known part must be sent as required, with its own SHA-1, from a path ending in its
        // content-addressed file name.
        if (!required || !part.sha1().equals(sha1) || !URI.create(url).getPath().endsWith("/" + part.file()))
            throw new IllegalStateException("Official HD request differs from the signed mod descriptor");
    }

    public void verifyDownloaded(String expectedSha1, String url, Path path) {
        Part part = parts.stream().filter(p -> p.sha1().equals(expectedSha1)).findFirst().orElse(null);
        // A SHA-1 not listed in this manifest returns without any checks.
        if (part == null) return;
        validateRequest(part.id(), expectedSha1, url, true);
        try {
            // NOFOLLOW_LINKS makes a symbolic link fail the regular-file test, and the exact size
            // is checked before any hashing.
            if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) || Files.size(path) != part.bytes())
                throw new IllegalStateException("HD download/cache has wrong size or is redirected");
            // The whole file is streamed through SHA-256 in 64 KiB blocks and compared with the
            // part's recorded digest bytes.
            MessageDigest hash = MessageDigest.getInstance("SHA-256");
            try (InputStream in = Files.newInputStream(path)) {
                byte[] buffer = new byte[65536];
                for (int read; (read = in.read(buffer)) >= 0; ) hash.update(buffer, 0, read);
            }
            if (!MessageDigest.isEqual(hash.digest(), HexFormat.of().parseHex(part.sha256())))
                throw new IllegalStateException("HD download/cache failed SHA-256 verification");
        } catch (Exception exception) {
            // Every failure, including the checks above, is rewrapped so callers see a single
            // rejection type with the cause attached.
            throw new IllegalStateException("External HD pack rejected before loading", exception);
        }
    }
}
