// Stand-in for Fabric API's PayloadTypeRegistry: the payload types and their codecs for each direction and phase.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public class PayloadTypeRegistry<B extends FriendlyByteBuf> {
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> CLIENTBOUND_PLAY = new PayloadTypeRegistry<>();
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> SERVERBOUND_PLAY = new PayloadTypeRegistry<>();
    private static final PayloadTypeRegistry<FriendlyByteBuf> CLIENTBOUND_CONFIGURATION = new PayloadTypeRegistry<>();
    private static final PayloadTypeRegistry<FriendlyByteBuf> SERVERBOUND_CONFIGURATION = new PayloadTypeRegistry<>();

    private final Map<CustomPacketPayload.Type<?>, StreamCodec<? super B, ?>> codecs = new ConcurrentHashMap<>();

    protected PayloadTypeRegistry() {
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() {
        return CLIENTBOUND_PLAY;
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() {
        return SERVERBOUND_PLAY;
    }

    public static PayloadTypeRegistry<FriendlyByteBuf> clientboundConfiguration() {
        return CLIENTBOUND_CONFIGURATION;
    }

    public static PayloadTypeRegistry<FriendlyByteBuf> serverboundConfiguration() {
        return SERVERBOUND_CONFIGURATION;
    }

    /**
     * Returns nothing here, unlike Fabric API, whose register returns the registered type with its
     * codec; registering a type a second time throws in both.
     */
    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
        if (codecs.putIfAbsent(type, codec) != null) {
            throw new IllegalArgumentException("Payload type " + type + " is already registered");
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> StreamCodec<? super B, T> get(CustomPacketPayload.Type<T> type) {
        return (StreamCodec<? super B, T>) codecs.get(type);
    }

    public boolean contains(CustomPacketPayload.Type<?> type) {
        return codecs.containsKey(type);
    }
}
