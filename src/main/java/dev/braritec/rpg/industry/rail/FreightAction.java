/*
 * Carries a client request to apply an action to a ticket in the open freight menu, sent as the
 * menu id, the ticket UUID and an action code.
 */
package dev.braritec.rpg.industry.rail;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public record FreightAction(int menu, UUID ticket, int action) implements CustomPacketPayload {
	public static final Type<FreightAction> TYPE = new Type<>(Identifier.parse("braritec_rpg:freight_sheet"));
	public static final StreamCodec<RegistryFriendlyByteBuf, FreightAction> CODEC = new StreamCodec<RegistryFriendlyByteBuf, FreightAction>() {
		public FreightAction decode(RegistryFriendlyByteBuf b) {
			return new FreightAction(b.readVarInt(), b.readUUID(), b.readVarInt());
		}

		// The write order must match decode: varint menu, UUID, varint action.
		public void encode(RegistryFriendlyByteBuf b, FreightAction v) {
			b.writeVarInt(v.menu);
			b.writeUUID(v.ticket);
			b.writeVarInt(v.action);
		}
	};

	@Override
	public Type<FreightAction> type() {
		return TYPE;
	}

	public static void receive(ServerPlayer p, FreightAction a) {
		// Packets for a closed or replaced menu do nothing, because the player must still have a
		// FreightMenu open with the same container id.
		if (p.containerMenu instanceof FreightMenu m && m.containerId == a.menu)
			m.action(a.ticket, a.action);
	}
}
