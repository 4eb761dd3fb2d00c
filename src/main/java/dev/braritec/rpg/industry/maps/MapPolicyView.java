/*
 * Payload that carries the server's map restriction result to a client: whether enforcement is
 * requested and one of four fixed state words.
 */
package dev.braritec.rpg.industry.maps;

import java.util.Set;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record MapPolicyView(boolean enforce, String state) implements CustomPacketPayload {
    /**
     * Validation runs on both construction and decode, so a packet with any other state word
     * throws instead of producing a view.
     */
    public MapPolicyView { if (!Set.of("applied", "partial", "absent", "invalid_configuration").contains(state)) { throw new IllegalArgumentException("Map policy state"); } }
    public static final Type<MapPolicyView> TYPE = new Type<>(Identifier.parse("braritec_rpg:map_policy"));
    public static final StreamCodec<RegistryFriendlyByteBuf, MapPolicyView> CODEC = new StreamCodec<>() {
        // The state string is read with a limit of 32 characters, matching the write limit in
        // encode.
        @Override public MapPolicyView decode(RegistryFriendlyByteBuf buffer) { return new MapPolicyView(buffer.readBoolean(), buffer.readUtf(32)); }
        @Override public void encode(RegistryFriendlyByteBuf buffer, MapPolicyView value) { buffer.writeBoolean(value.enforce); buffer.writeUtf(value.state, 32); }
    };
    @Override public Type<MapPolicyView> type() { return TYPE; }
}
