/*
 * Lists the jewel kinds with the string ids used in saved tags and item registry paths, and which
 * artifact kinds jewels support.
 */
package dev.braritec.rpg.industry.jewelry;

import dev.braritec.rpg.industry.artifact.ArtifactKind;

import java.util.Optional;

public enum JewelKind {
    HORIZON("horizon_ring"),
    PILGRIM("pilgrim_pendant");

    public final String id;
    JewelKind(String id) { this.id = id; }
    public static Optional<JewelKind> byId(String id) {
        for (var kind : values()) if (kind.id.equals(id)) return Optional.of(kind);
        return Optional.empty();
    }

    public static boolean supports(ArtifactKind kind) {
        return kind == ArtifactKind.REGENERATION || kind == ArtifactKind.SHIELDING;
    }
}
