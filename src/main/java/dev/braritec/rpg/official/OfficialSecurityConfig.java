/*
 * The strict official-server settings, read once from JVM system properties under
 * braritec.official.*. With enabled false nothing else is required and the service lets everyone
 * through. With enabled true the record refuses to exist unless every approved digest is a full
 * SHA-256, the realm is a safe name, every path is set and every port and timeout is in range, so
 * a missing or malformed setting stops the server instead of weakening a check. No digest, host or
 * secret has a built-in value: they come only from the operator's properties, and the transfer
 * secret itself is read by the service from transferSecretFile.
 */
package dev.braritec.rpg.official;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Locale;

public record OfficialSecurityConfig(
        boolean enabled,
        String realm,
        String expectedBuildSha256,
        String expectedServerModInventorySha256,
        String expectedFabricClientModInventorySha256,
        String expectedForgeClientModInventorySha256,
        String expectedResourcePackInventorySha256,
        Path auditDirectory,
        Path assignmentFile,
        Path transferSecretFile,
        String quarantineHost,
        int quarantinePort,
        int bedrockQuarantinePort,
        boolean allowAuthenticatedBedrock,
        int handshakeTimeoutTicks,
        boolean automaticQuarantine
) {
    private static final String PREFIX = "braritec.official.";

    /**
     * Hosts and realm are trimmed; digests are normalized when present. Everything the enabled
     * mode depends on is checked here, so OfficialSecurityService can use the values as they are.
     */
    public OfficialSecurityConfig {
        realm = realm == null ? "" : realm.trim().toLowerCase(Locale.ROOT);
        quarantineHost = quarantineHost == null ? "" : quarantineHost.trim();
        expectedBuildSha256 = optionalHash(expectedBuildSha256);
        expectedServerModInventorySha256 = optionalHash(expectedServerModInventorySha256);
        expectedFabricClientModInventorySha256 = optionalHash(expectedFabricClientModInventorySha256);
        expectedForgeClientModInventorySha256 = optionalHash(expectedForgeClientModInventorySha256);
        expectedResourcePackInventorySha256 = optionalHash(expectedResourcePackInventorySha256);
        // The realm names the audit file, so only a short lowercase identifier is allowed.
        if (!realm.matches("[a-z0-9][a-z0-9-]{0,31}")) {
            throw new IllegalArgumentException("Official realm must be a short lowercase identifier");
        }
        if (!host(quarantineHost)) {
            throw new IllegalArgumentException("Official quarantine host is malformed");
        }
        if (quarantinePort < 1 || quarantinePort > 65535 || bedrockQuarantinePort < 1 || bedrockQuarantinePort > 65535) {
            throw new IllegalArgumentException("Official quarantine ports must be 1 to 65535");
        }
        // 20 to 1200 ticks is one second to one minute at 20 ticks per second.
        if (handshakeTimeoutTicks < 20 || handshakeTimeoutTicks > 1200) {
            throw new IllegalArgumentException("Official handshake timeout must be 20 to 1200 ticks");
        }
        if (enabled) {
            // Strict mode compares every attestation against these digests; an empty one would
            // reject everyone at best and must never be mistaken for "no check".
            if (expectedBuildSha256.isEmpty() || expectedServerModInventorySha256.isEmpty()
                    || expectedFabricClientModInventorySha256.isEmpty()
                    || expectedForgeClientModInventorySha256.isEmpty()
                    || expectedResourcePackInventorySha256.isEmpty()) {
                throw new IllegalStateException("Strict official mode requires every approved SHA-256 digest");
            }
            if (auditDirectory == null || assignmentFile == null || transferSecretFile == null) {
                throw new IllegalStateException("Strict official mode requires audit, assignment and transfer secret paths");
            }
        }
    }

    /**
     * Property names are braritec.official. followed by the component name, for example
     * braritec.official.expectedBuildSha256 or braritec.official.transferSecretFile. Only the
     * realm, ports, timeout and the three paths have defaults; the digests, the quarantine host
     * and the secret do not.
     */
    public static OfficialSecurityConfig fromSystemProperties() {
        return new OfficialSecurityConfig(
                Boolean.getBoolean(PREFIX + "enabled"),
                System.getProperty(PREFIX + "realm", "primary"),
                System.getProperty(PREFIX + "expectedBuildSha256", ""),
                System.getProperty(PREFIX + "expectedServerModInventorySha256", ""),
                System.getProperty(PREFIX + "expectedFabricClientModInventorySha256", ""),
                System.getProperty(PREFIX + "expectedForgeClientModInventorySha256", ""),
                System.getProperty(PREFIX + "expectedResourcePackInventorySha256", ""),
                path(System.getProperty(PREFIX + "auditDirectory", "official/audit")),
                path(System.getProperty(PREFIX + "assignmentFile", "official/realm-assignments.json")),
                path(System.getProperty(PREFIX + "transferSecretFile", "official/transfer-secret.key")),
                System.getProperty(PREFIX + "quarantineHost", ""),
                integer(PREFIX + "quarantinePort", 25565),
                integer(PREFIX + "bedrockQuarantinePort", 19132),
                Boolean.getBoolean(PREFIX + "allowAuthenticatedBedrock"),
                integer(PREFIX + "handshakeTimeoutTicks", 200),
                Boolean.getBoolean(PREFIX + "automaticQuarantine")
        );
    }

    /**
     * Trims and lowercases a hex SHA-256. Anything that is not exactly 64 hex digits throws
     * IllegalArgumentException, so a malformed digest from a client or a setting can never be
     * compared as if it were valid.
     */
    public static String normalizeHash(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (!normalized.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Expected a hexadecimal SHA-256 digest");
        }
        return normalized;
    }

    private static String optionalHash(String value) {
        return value == null || value.isBlank() ? "" : normalizeHash(value);
    }

    /**
     * An empty host is allowed here; the service refuses a primary realm without one. Letters,
     * digits, dots, colons and hyphens only, without a leading hyphen.
     */
    private static boolean host(String host) {
        return host.isEmpty() || (host.length() <= 253 && host.matches("[A-Za-z0-9.:-]+") && !host.startsWith("-"));
    }

    /** A malformed number fails startup instead of silently falling back to the default. */
    private static int integer(String property, int fallback) {
        String value = System.getProperty(property);
        if (value == null || value.isBlank()) return fallback;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException malformed) {
            throw new IllegalArgumentException("Official setting " + property + " is not a number", malformed);
        }
    }

    private static Path path(String value) {
        if (value == null || value.isBlank()) return null;
        try {
            return Path.of(value.trim()).toAbsolutePath().normalize();
        } catch (InvalidPathException malformed) {
            throw new IllegalArgumentException("Official path setting is malformed", malformed);
        }
    }
}
