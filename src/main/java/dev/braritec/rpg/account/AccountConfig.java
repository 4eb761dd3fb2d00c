/*
 * Immutable account settings whose compact constructor rejects out-of-range values, so DEFAULT is
 * checked against the same rules. load writes DEFAULT to disk on first run. Otherwise it
 * size-checks and parses the file, then maps it through the shared Gson instance in Appearance.
 */
package dev.braritec.rpg.account;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Set;

public record AccountConfig(boolean enabled, boolean requireCharacter, boolean requireDiscord, boolean render,
        String serviceUrl, String keyFile, int verificationTicks, int sessionSeconds, int mirrorCost, String invite,
        int graceSeconds) {
    public static final AccountConfig DEFAULT = new AccountConfig(true, true, false, true,
            "http://127.0.0.1:8189", "", 1200, 600, 1, "https://discord.gg/example", 86_400);

    public AccountConfig {
        // The service URL must be plain http on a loopback host, either IPv4 or bracketed IPv6,
        // with an explicit port from 1024 to 65535. It may carry no path, credentials, query or
        // fragment. A URL without a port gives getPort -1 and is rejected.
        URI u = URI.create(serviceUrl);
        if (!u.getScheme().equals("http") || !Set.of("127.0.0.1", "[::1]").contains(u.getHost()) ||
                u.getUserInfo() != null || u.getQuery() != null || u.getFragment() != null || u.getPort() < 1024 ||
                u.getPort() > 65535 || !u.getPath().isEmpty())
            throw new IllegalArgumentException("Account service must remain local");
        // Accepted ranges are 600 to 12000 verification ticks, 120 to 1800 session seconds, a
        // mirror cost of 0 to 16, and a key file path of at most 512 characters.
        if (verificationTicks < 600 || verificationTicks > 12000 || sessionSeconds < 120 || sessionSeconds > 1800 ||
                mirrorCost < 0 || mirrorCost > 16 || keyFile.length() > 512)
            throw new IllegalArgumentException("Invalid account limits");
        URI invitation = URI.create(invite);
        if (!invitation.getScheme().equals("https") ||
                !Set.of("discord.gg", "discord.com").contains(invitation.getHost()) ||
                invitation.getUserInfo() != null || invitation.getQuery() != null)
            throw new IllegalArgumentException("Official invitation required");
        // Grace is capped at 604800 seconds, which is seven days, and zero is allowed.
        if (graceSeconds < 0 || graceSeconds > 604_800)
            throw new IllegalArgumentException("Invalid Discord outage grace");
        // Strict Discord admission needs a key file path, because without a key the bridge answers
        // every call with NOT_CONFIGURED.
        if (requireDiscord && (keyFile.isBlank()))
            throw new IllegalArgumentException("Strict admission requires a private transport key");
    }

    public static AccountConfig load(Path path) throws IOException {
        if (!Files.exists(path)) {
            Files.createDirectories(path.getParent());
            Files.writeString(path, Appearance.JSON.toJson(DEFAULT) + "\n");
            return DEFAULT;
        }
        // Files over 8192 bytes are refused before any content is read.
        if (Files.size(path) > 8192)
            throw new IllegalArgumentException("Account configuration size");
        JsonObject json = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
        // A file without graceSeconds gets the one-day value of 86400 inserted before mapping,
        // matching DEFAULT.
        if (!json.has("graceSeconds"))
            json.addProperty("graceSeconds", 86_400);
        return Objects.requireNonNull(Appearance.JSON.fromJson(json, AccountConfig.class));
    }
}
