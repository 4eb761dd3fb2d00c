// Stand-in for Fabric API's ClientConfigurationNetworking: client receivers for configuration-phase payloads.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.client.multiplayer.ClientCommonPacketListenerImpl;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public class ClientConfigurationNetworking {
    private static final Map<CustomPacketPayload.Type<?>, ConfigurationPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientConfigurationNetworking() {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, ConfigurationPayloadHandler<T> handler) {
        // Any type is accepted here, unlike Fabric API, which throws when no configuration payload
        // type with that id has been registered.
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    public static ConfigurationPayloadHandler<?> unregisterGlobalReceiver(Identifier id) {
        for (CustomPacketPayload.Type<?> type : RECEIVERS.keySet()) if (type.id().equals(id)) return RECEIVERS.remove(type);
        return null;
    }

    /** The channels this client receives on, which it registers with a server it configures with. */
    public static Set<Identifier> getGlobalReceivers() {
        return RECEIVERS.keySet().stream().map(CustomPacketPayload.Type::id).collect(Collectors.toSet());
    }

    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> ConfigurationPayloadHandler<T> getReceiver(CustomPacketPayload.Type<T> type) {
        return (ConfigurationPayloadHandler<T>) RECEIVERS.get(type);
    }

    @FunctionalInterface
    public interface ConfigurationPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(ClientCommonPacketListenerImpl packetListener, PacketSender responseSender) {
    }
}
