/*
 * Holds the requested start position of each of the three clan table lists (members, invitations
 * and online players), encoded as three VarInts.
 */
package dev.braritec.rpg.team;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record ClanTableCursor(int members, int invitations, int online) {
	public static final ClanTableCursor FIRST = new ClanTableCursor(0, 0, 0);
	public static final StreamCodec<ByteBuf, ClanTableCursor> CODEC = StreamCodec.composite(
			ByteBufCodecs.VAR_INT,
			ClanTableCursor::members,
			ByteBufCodecs.VAR_INT,
			ClanTableCursor::invitations,
			ByteBufCodecs.VAR_INT,
			ClanTableCursor::online,
			ClanTableCursor::new
	);

	/**
	 * Rejects negatives, and since the codec builds through this constructor, a negative value
	 * also fails decoding.
	 */
	public ClanTableCursor {
		if (members < 0 || invitations < 0 || online < 0) {
			throw new IllegalArgumentException("Negative clan table cursor");
		}
	}
}
