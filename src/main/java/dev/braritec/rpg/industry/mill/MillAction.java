/*
 * A client-to-server packet asking an open mill menu to perform one numbered action, together with
 * a ticket. The codec writes menu id, ticket and action in that order, and decode reads them back
 * in the same order. receive forwards the request only to the player's matching open MillMenu.
 */
package dev.braritec.rpg.industry.mill;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public record MillAction(int menu, UUID ticket, int action)
        implements CustomPacketPayload {
    /**
     * Decoding goes through this constructor, so a packet with a menu id above 1000, a null ticket
     * or an action outside 0 to 3 throws instead of reaching receive.
     */
    public MillAction {
        if (menu < 0 || menu > 1000 || ticket == null || action < 0 || action > 3)
            throw new IllegalArgumentException("Mill action bounds");
    }
    public static final Type<MillAction> TYPE = new Type<>(
            Identifier.parse("braritec_rpg:mill_batch"));
    public static final StreamCodec<RegistryFriendlyByteBuf, MillAction> CODEC =
            new StreamCodec<>() {
                @Override public MillAction decode(RegistryFriendlyByteBuf buffer) {
                    return new MillAction(buffer.readVarInt(), buffer.readUUID(), buffer.readVarInt());
                }
                @Override public void encode(RegistryFriendlyByteBuf buffer, MillAction value) {
                    buffer.writeVarInt(value.menu);
                    buffer.writeUUID(value.ticket);
                    buffer.writeVarInt(value.action);
                }
            };
    @Override public Type<MillAction> type() { return TYPE; }
    public static void receive(ServerPlayer player, MillAction request) {
        // A request for a menu the player no longer has open, or for a different menu type, is
        // dropped silently.
        if (player.containerMenu instanceof MillMenu menu && menu.containerId == request.menu)
            menu.action(player, request.ticket, request.action);
    }
}
