/*
 * Names the four Nether campaign stages in the order a player passes through them; the ordinal is
 * what the client is sent, and CODEC reads and writes each stage by its lowercase serialized name.
 */
package dev.braritec.rpg.nether;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

public enum NetherProgressionStage implements StringRepresentable {
    DORMANT("dormant"),
    EXPEDITION("expedition"),
    ATTUNED("attuned"),
    MASTERED("mastered");

    public static final Codec<NetherProgressionStage> CODEC = StringRepresentable.fromEnum(NetherProgressionStage::values);
    private final String serializedName;

    NetherProgressionStage(String serializedName) {
        this.serializedName = serializedName;
    }

    @Override
    public String getSerializedName() {
        return serializedName;
    }
}
