/*
 * Defender orders are saved through CODEC by their lowercase ids and cycled in declaration order;
 * only DEFEND_CLAIM and PATROL_POST protect a claim.
 */
package dev.braritec.rpg.territory;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

public enum TerritorialDefenderOrder implements StringRepresentable {
	FOLLOW("follow"),
	WAIT("wait"),
	DEFEND_CLAIM("defend_claim"),
	PATROL_POST("patrol_post"),
	RETREAT_HOME("retreat_home"),
	WANDER_HOME("wander_home");

	public static final Codec<TerritorialDefenderOrder> CODEC =
		StringRepresentable.fromEnum(TerritorialDefenderOrder::values);
	private final String id;

	TerritorialDefenderOrder(String id) {
		this.id = id;
	}

	@Override
	public String getSerializedName() {
		return id;
	}

	/**
	 * Wraps around, so WANDER_HOME advances to FOLLOW.
	 */
	public TerritorialDefenderOrder next() {
		return values()[(ordinal() + 1) % values().length];
	}

	public boolean protectsClaim() {
		return this == DEFEND_CLAIM || this == PATROL_POST;
	}

	/**
	 * Looks up by ordinal, not by the string id, so reordering the constants changes which order
	 * an index yields.
	 */
	public static TerritorialDefenderOrder byId(int id) {
		if (id < 0 || id >= values().length) {
			throw new IllegalArgumentException("invalid defender order");
		}
		return values()[id];
	}
}
