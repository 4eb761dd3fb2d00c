// Stand-in for Fabric API's ClientPlayNetworking: client receivers per payload type; a payload the client sends goes on its connection and is recorded.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public class ClientPlayNetworking {
    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static final List<CustomPacketPayload> SENT = new CopyOnWriteArrayList<>();

    private ClientPlayNetworking() {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        // Any type is accepted here, while Fabric API throws if the type has no registered
        // clientbound play payload codec.
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> PlayPayloadHandler<T> getReceiver(CustomPacketPayload.Type<T> type) {
        return (PlayPayloadHandler<T>) RECEIVERS.get(type);
    }

    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return PayloadTypeRegistry.serverboundPlay().contains(type);
    }

    public static void send(CustomPacketPayload payload) {
        SENT.add(payload);
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        // With no connection the payload is only recorded, whereas Fabric API throws
        // IllegalStateException when the client is not in game.
        if (connection != null) connection.send(new ServerboundCustomPayloadPacket(payload));
    }

    public static List<CustomPacketPayload> sent() {
        return List.copyOf(SENT);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(Minecraft client, LocalPlayer player, PacketSender responseSender) {
    }
}
