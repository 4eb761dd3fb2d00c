/*
 * Wraps one clan table snapshot as the server-to-client reply sent after every handled request;
 * the codec writes nothing but the snapshot, so the wire layout is exactly the snapshot's layout,
 * under a type the service registers for clientbound play.
 */
package dev.braritec.rpg.team;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ClanTableResponsePayload(ClanTableSnapshot snapshot) implements CustomPacketPayload {
	public static final Type<ClanTableResponsePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("braritec_rpg", "clan_table_response_v2"));
	public static final StreamCodec<RegistryFriendlyByteBuf, ClanTableResponsePayload> CODEC = StreamCodec.composite(
			ClanTableSnapshot.STREAM_CODEC,
			ClanTableResponsePayload::snapshot,
			ClanTableResponsePayload::new
	);

	@Override
	public Type<ClanTableResponsePayload> type() {
		return TYPE;
	}
}
