/*
 * Names the four progression stages; CODEC reads and writes each stage by its lowercase serialized
 * name rather than its ordinal.
 */
package dev.braritec.rpg.ocean;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

public enum OceanProgressionStage implements StringRepresentable {
	DORMANT("dormant"),
	VOYAGE("voyage"),
	ATTUNED("attuned"),
	MASTERED("mastered");

	public static final Codec<OceanProgressionStage> CODEC = StringRepresentable.fromEnum(OceanProgressionStage::values);
	private final String serializedName;
	OceanProgressionStage(String serializedName) { this.serializedName = serializedName; }

	@Override public String getSerializedName() { return serializedName; }
}
