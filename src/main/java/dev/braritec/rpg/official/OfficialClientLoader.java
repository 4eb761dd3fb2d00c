/*
 * Lists the client mod loaders an attestation may name, each paired with the lowercase name the
 * client sends.
 */
package dev.braritec.rpg.official;

import java.util.Locale;

public enum OfficialClientLoader {
    FABRIC("fabric"),
    FORGE("forge");

    private final String wireName;

    OfficialClientLoader(String wireName) {
        this.wireName = wireName;
    }

    public String wireName() {
        return wireName;
    }

    /**
     * Trims and lowercases before matching, so " Forge " parses as FORGE. A null value becomes
     * empty and, like any unknown name, throws IllegalArgumentException.
     */
    public static OfficialClientLoader parse(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        for (OfficialClientLoader loader : values()) {
            if (loader.wireName.equals(normalized)) return loader;
        }
        throw new IllegalArgumentException("Unsupported official client loader: " + normalized);
    }
}
