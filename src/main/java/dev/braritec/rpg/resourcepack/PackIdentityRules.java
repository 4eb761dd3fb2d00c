/*
 * Turns the id a client gives a server-pushed resource pack into a stable identity. The game names
 * each downloaded server pack "server/<serial>/<uuid>", where the serial is an eight-digit hex
 * counter that changes with every download in a session. Dropping that counter leaves
 * "server/<uuid>", the form the external pack manifest and catalog compare against their parts.
 * Any other id, such as a built-in or user pack, is returned unchanged.
 */
package dev.braritec.rpg.resourcepack;

import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PackIdentityRules {
    private static final Pattern DOWNLOADED = Pattern.compile("server/[0-9A-Fa-f]{8}/([0-9A-Fa-f-]{36})");
    private static final Pattern STABLE = Pattern.compile("server/([0-9A-Fa-f-]{36})");

    private PackIdentityRules() {
    }

    /**
     * "server/0000000A/3f1c…" and "server/3f1c…" both give "server/3f1c…" with the UUID in its
     * canonical lowercase form; an id that does not carry a well-formed UUID is left as it is, so
     * it can never match an official part.
     */
    public static String stableId(String packId) {
        if (packId == null) {
            return "";
        }
        Matcher downloaded = DOWNLOADED.matcher(packId);
        if (downloaded.matches()) {
            return canonical(downloaded.group(1), packId);
        }
        Matcher stable = STABLE.matcher(packId);
        if (stable.matches()) {
            return canonical(stable.group(1), packId);
        }
        return packId;
    }

    private static String canonical(String uuid, String original) {
        try {
            UUID parsed = UUID.fromString(uuid);
            // UUID.fromString accepts short groups, so the round trip must give back the same text.
            if (!parsed.toString().equals(uuid.toLowerCase(Locale.ROOT))) {
                return original;
            }
            return "server/" + parsed;
        } catch (IllegalArgumentException exception) {
            return original;
        }
    }
}
