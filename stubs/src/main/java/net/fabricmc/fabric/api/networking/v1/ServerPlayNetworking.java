// Stand-in for Fabric API's ServerPlayNetworking: receivers per payload type; a payload sent to a player goes on its connection and is recorded.
package net.fabricmc.fabric.api.networking.v1;

import com.google.common.collect.MapMaker;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerPlayNetworking {
    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static final Map<ServerPlayer, List<CustomPacketPayload>> SENT = new MapMaker().weakKeys().makeMap();

    private ServerPlayNetworking() {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> PlayPayloadHandler<T> getReceiver(CustomPacketPayload.Type<T> type) {
        return (PlayPayloadHandler<T>) RECEIVERS.get(type);
    }

    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        // This checks only that the type is registered for clientbound play; Fabric API's canSend
        // asks whether this player's client declared the channel, which this stub ignores.
        return player != null && PayloadTypeRegistry.clientboundPlay().contains(type);
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        // Unlike Fabric API, each payload is also kept per player for sent.
        SENT.computeIfAbsent(player, ignored -> Collections.synchronizedList(new ArrayList<>())).add(payload);
        if (player.connection != null) player.connection.send(new ClientboundCustomPayloadPacket(payload));
    }

    public static List<CustomPacketPayload> sent(ServerPlayer player) {
        List<CustomPacketPayload> list = SENT.get(player);
        return list == null ? List.of() : List.copyOf(list);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(MinecraftServer server, ServerPlayer player, PacketSender responseSender) {
    }
}
