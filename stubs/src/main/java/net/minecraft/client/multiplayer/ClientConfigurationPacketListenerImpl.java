// Stand-in for Minecraft's ClientConfigurationPacketListenerImpl: the client's listener while the server configures the connection; payloads go to Fabric API's configuration receivers.
package net.minecraft.client.multiplayer;

import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public class ClientConfigurationPacketListenerImpl extends ClientCommonPacketListenerImpl {
    public ClientConfigurationPacketListenerImpl(Minecraft minecraft, Connection connection) {
        super(minecraft, connection);
    }

    /** A payload from the server goes to the receiver registered for its type; its answers go back on the connection. */
    public void handleCustomPayload(ClientboundCustomPayloadPacket packet) {
        receive(packet.payload());
    }

    @SuppressWarnings("unchecked")
    private <T extends CustomPacketPayload> void receive(T payload) {
        ClientConfigurationNetworking.ConfigurationPayloadHandler<T> receiver = ClientConfigurationNetworking.getReceiver((CustomPacketPayload.Type<T>) payload.type());
        if (receiver != null) receiver.receive(payload, new ClientConfigurationNetworking.Context(this, reply -> send(new ServerboundCustomPayloadPacket(reply))));
    }
}
