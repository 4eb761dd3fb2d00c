/*
 * Carries one clan table request from client to server: the table position, the action, a text
 * value capped at 64 and the list cursor.
 */
package dev.braritec.rpg.team;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ClanTableRequestPayload(BlockPos tablePos, ClanTableAction action, String value, ClanTableCursor cursor) implements CustomPacketPayload {
	public static final Type<ClanTableRequestPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("braritec_rpg", "clan_table_request_v2"));
	/**
	 * Wire order is position, action ordinal as a VarInt, value, then cursor, so both sides must
	 * agree on this layout and on the enum order.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, ClanTableRequestPayload> CODEC = StreamCodec.composite(
			BlockPos.STREAM_CODEC,
			ClanTableRequestPayload::tablePos,
			ByteBufCodecs.VAR_INT.map(ClanTableAction::byId, Enum::ordinal),
			ClanTableRequestPayload::action,
			ByteBufCodecs.stringUtf8(64),
			ClanTableRequestPayload::value,
			ClanTableCursor.CODEC,
			ClanTableRequestPayload::cursor,
			ClanTableRequestPayload::new
	);

	/**
	 * Used when no paging is wanted; the cursor starts every list at zero.
	 */
	public ClanTableRequestPayload(BlockPos tablePos, ClanTableAction action, String value) {
		this(tablePos, action, value, ClanTableCursor.FIRST);
	}

	public ClanTableRequestPayload {
		if (tablePos == null || action == null || value == null || value.length() > 64 || cursor == null) {
			throw new IllegalArgumentException("Invalid clan table request");
		}
		// Stores an immutable copy, so a mutable position passed in cannot change the record
		// afterwards.
		tablePos = tablePos.immutable();
	}

	@Override
	public Type<ClanTableRequestPayload> type() {
		return TYPE;
	}
}
