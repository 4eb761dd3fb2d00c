// Stand-in for Fabric API's ServerConfigurationNetworking: configuration-phase receivers per payload type.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

public class ServerConfigurationNetworking {
    private static final Map<CustomPacketPayload.Type<?>, ConfigurationPacketHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerConfigurationNetworking() {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, ConfigurationPacketHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> ConfigurationPacketHandler<T> getReceiver(CustomPacketPayload.Type<T> type) {
        return (ConfigurationPacketHandler<T>) RECEIVERS.get(type);
    }

    public static boolean canSend(ServerConfigurationPacketListenerImpl handler, CustomPacketPayload.Type<?> type) {
        return handler != null && PayloadTypeRegistry.clientboundConfiguration().contains(type);
    }

    public static Packet<?> createClientboundPacket(CustomPacketPayload payload) {
        return new ClientboundCustomPayloadPacket(payload);
    }

    @FunctionalInterface
    public interface ConfigurationPacketHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(MinecraftServer server, ServerConfigurationPacketListenerImpl packetListener, PacketSender responseSender) {
    }
}
