// Stand-in for Fabric API's ServerConfigurationNetworking: configuration-phase receivers per payload type.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

public class ServerConfigurationNetworking {
    private static final Map<CustomPacketPayload.Type<?>, ConfigurationPacketHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    /** The channels each connection's client registered (its minecraft:register), by the listener configuring it. */
    private static final Map<ServerConfigurationPacketListenerImpl, Set<Identifier>> CHANNELS = Collections.synchronizedMap(new WeakHashMap<>());

    private ServerConfigurationNetworking() {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, ConfigurationPacketHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> ConfigurationPacketHandler<T> getReceiver(CustomPacketPayload.Type<T> type) {
        return (ConfigurationPacketHandler<T>) RECEIVERS.get(type);
    }

    /** True where the client registered the payload's channel. */
    public static boolean canSend(ServerConfigurationPacketListenerImpl handler, CustomPacketPayload.Type<?> type) {
        return handler != null && CHANNELS.getOrDefault(handler, Set.of()).contains(type.id());
    }

    /** The client of the connection tells which channels it receives on, as Fabric's register packet does. */
    public static void registerChannels(ServerConfigurationPacketListenerImpl handler, Collection<Identifier> channels) {
        CHANNELS.put(handler, Set.copyOf(channels));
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
