/*
 * Settings for MMR display visibility, each serialized as its string id. The codec decodes by
 * exact id match, fails with an error result for any unknown string, and encodes back to the same
 * id.
 */
package dev.braritec.rpg.mmr;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Arrays;

public enum MmrVisibilityMode {
    AUTO("automatico"),
    SHOW("mostrar"),
    COMPACT("contraer"),
    HIDE("ocultar");

    public static final Codec<MmrVisibilityMode> CODEC = Codec.STRING.comapFlatMap(id -> Arrays.stream(values())
                    .filter(mode -> mode.id.equals(id))
                    .findFirst()
                    .map(DataResult::success)
                    .orElseGet(() -> DataResult.error(() -> "Unknown MMR visibility mode: " + id)),
            MmrVisibilityMode::id);
    private final String id;

    MmrVisibilityMode(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }
}
