/*
 * Names the four End progression stages in the order a player passes through them; the ordinal is
 * what the client is sent, and CODEC reads and writes each stage by its lowercase serialized name.
 */
package dev.braritec.rpg.endgame;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

public enum EndProgressionStage implements StringRepresentable {
    DORMANT("dormant"),
    AWAKENED("awakened"),
    ATTUNED("attuned"),
    MASTERED("mastered");

    public static final Codec<EndProgressionStage> CODEC = StringRepresentable.fromEnum(EndProgressionStage::values);
    private final String serializedName;

    EndProgressionStage(String serializedName) {
        this.serializedName = serializedName;
    }

    @Override
    public String getSerializedName() {
        return serializedName;
    }
}
