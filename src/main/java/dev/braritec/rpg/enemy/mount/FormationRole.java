/*
 * The two positions in a mounted pair, each serialized as a fixed lowercase string id through
 * CODEC.
 */
package dev.braritec.rpg.enemy.mount;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

public enum FormationRole {
    RIDER("rider"),
    MOUNT("mount");

    /**
     * Decoding scans every value for an exact, case-sensitive id match and reports anything else
     * as a DataResult error instead of throwing. Encoding writes id().
     */
    public static final Codec<FormationRole> CODEC = Codec.STRING.comapFlatMap(id -> {
        for (FormationRole value : values()) {
            if (value.id.equals(id)) {
                return DataResult.success(value);
            }
        }
        return DataResult.error(() -> "Unknown formation role: " + id);
    }, FormationRole::id);

    private final String id;
    FormationRole(String id) { this.id = id; }
    public String id() { return id; }
}
