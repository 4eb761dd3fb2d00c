/*
 * Wraps the compressed registry manifest as a network payload, sent as a length-prefixed byte
 * array. The array is cloned on the way in and on the way out, so neither the creator nor a caller
 * of data() can change the stored bytes.
 */
package dev.braritec.rpg.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record CrossLoaderRegistryPayload(byte[] data) implements CustomPacketPayload {
    public static final Type<CrossLoaderRegistryPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("braritec_rpg", "registry_map_v1")
    );
    public static final StreamCodec<FriendlyByteBuf, CrossLoaderRegistryPayload> CODEC = StreamCodec.of(
            (buffer, payload) -> buffer.writeByteArray(payload.data),
            buffer -> new CrossLoaderRegistryPayload(buffer.readByteArray(CrossLoaderRegistryManifest.MAX_COMPRESSED))
    );

    public CrossLoaderRegistryPayload {
        if (data == null || data.length == 0 || data.length > CrossLoaderRegistryManifest.MAX_COMPRESSED)
            throw new IllegalArgumentException("Invalid registry bytes");
        data = data.clone();
    }

    public byte[] data() {
        return data.clone();
    }

    @Override public Type<CrossLoaderRegistryPayload> type() { return TYPE; }
}
