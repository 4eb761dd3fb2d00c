/*
 * Network payload that carries a single ClanTableSnapshot. It is encoded with the snapshot's own
 * stream codec and sent under a fixed namespaced identifier.
 */
package dev.braritec.rpg.team;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record OpenClanTablePayload(
        ClanTableSnapshot snapshot
) implements CustomPacketPayload {
    /**
     * The sending and receiving sides match this payload by this identifier, so both must use
     * exactly the same namespace and path.
     */
    public static final Type<OpenClanTablePayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("braritec_rpg", "open_clan_table_v2")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenClanTablePayload> CODEC = StreamCodec.composite(
            ClanTableSnapshot.STREAM_CODEC, OpenClanTablePayload::snapshot,
            OpenClanTablePayload::new
    );

    @Override
    public Type<OpenClanTablePayload> type() {
        return TYPE;
    }
}
