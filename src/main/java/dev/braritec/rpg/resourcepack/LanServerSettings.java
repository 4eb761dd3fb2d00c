/*
 * Reads an optional config/forest-lan.json once and validates it into a private IPv4 host and
 * prefix, exposed through local(). ExternalPackManifest consults it to allow plain HTTP downloads
 * from that host, and ExternalPackCatalog to choose the default quality. selectedResolution
 * separately inspects the enabled pack list for a single Forest quality archive.
 */
package dev.braritec.rpg.resourcepack;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Optional per-computer settings allowing plain HTTP pack downloads from a private IPv4 LAN host. */
public record LanServerSettings(String host, int prefixLength) {
    public LanServerSettings {
        if (!privateIpv4(host) || prefixLength < 16 || prefixLength > 30)
            throw new IllegalArgumentException("Forest LAN requires a private IPv4 host and prefix 16..30");
    }

    public static boolean privateIpv4(String host) {
        if (host == null || !host.matches("(?:0|[1-9][0-9]{0,2})(?:\\.(?:0|[1-9][0-9]{0,2})){3}")) return false;
        String[] parts = host.split("\\.");
        int[] n = new int[4];
        for (int i = 0; i < 4; i++) { n[i] = Integer.parseInt(parts[i]); if (n[i] > 255) return false; }
        return n[0] == 10 || n[0] == 172 && n[1] >= 16 && n[1] <= 31 || n[0] == 192 && n[1] == 168;
    }

    public static LanServerSettings parse(String json) {
        JsonObject value = JsonParser.parseString(json).getAsJsonObject();
        if (value.get("schema").getAsInt() != 1)
            throw new IllegalArgumentException("Unsupported Forest LAN configuration");
        return new LanServerSettings(value.get("host").getAsString(), value.get("prefixLength").getAsInt());
    }

    public boolean allowsHttp(URI uri) {
        // Requires the exact configured host and an explicit matching port; a URI without a port
        // reports -1 and fails.
        return "http".equals(uri.getScheme()) && host.equals(uri.getHost()) && uri.getPort() == 19140;
    }

    public String address() { return host + ":25565"; }

    public static int selectedResolution(List<String> packs) {
        // Only 512, 256, 128 and 64 archives are recognised; for
        // ["file/Forest-v1.2-mc26.3-128px.zip"] the result is 128, two matching packs throw, and
        // none yields 256.
        Pattern pattern = Pattern.compile("file/Forest-v[0-9.]+-mc26\\.3-(512|256|128|64)px\\.zip");
        int selected = 0;
        for (String pack : packs) {
            Matcher match = pattern.matcher(pack);
            if (match.matches()) {
                if (selected != 0)
                    throw new IllegalStateException("Activa una sola calidad de Forest en Paquetes de recursos");
                selected = Integer.parseInt(match.group(1));
            }
        }
        return selected == 0 ? 256 : selected;
    }

    private static final class Local {
        static final Optional<LanServerSettings> VALUE = read();
        private static Optional<LanServerSettings> read() {
            Path path = Path.of("config", "forest-lan.json");
            // A missing file means no LAN mode. An existing file that is a link, not regular, over
            // 4096 bytes or invalid fails class initialisation instead of being ignored.
            if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return Optional.empty();
            try {
                if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) || Files.size(path) > 4096)
                    throw new IllegalArgumentException("Invalid Forest LAN configuration file");
                return Optional.of(parse(Files.readString(path)));
            } catch (Exception e) { throw new IllegalStateException("Check config/forest-lan.json", e); }
        }
    }
    public static Optional<LanServerSettings> local() { return Local.VALUE; }
}
