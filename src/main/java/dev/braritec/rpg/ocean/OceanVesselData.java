/*
 * Holds a boat's upgrade tier from 0 to MAX_TIER. The codec stores it as a bare integer and
 * rejects values outside that range.
 */
package dev.braritec.rpg.ocean;

import com.mojang.serialization.Codec;

public record OceanVesselData(int upgradeTier) {
	public static final int MAX_TIER = 3;
	public static final Codec<OceanVesselData> CODEC = Codec.intRange(0, MAX_TIER)
		.xmap(OceanVesselData::new, OceanVesselData::upgradeTier);
	public static final OceanVesselData NONE = new OceanVesselData(0);

	public OceanVesselData upgrade() {
		// Once the top tier is reached, the same instance is returned, so upgrading is capped.
		return upgradeTier >= MAX_TIER ? this : new OceanVesselData(upgradeTier + 1);
	}
}
