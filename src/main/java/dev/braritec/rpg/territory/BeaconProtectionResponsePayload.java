/*
 * Carries the server's answer to a beacon request: the snapshot built for the requesting player
 * and a translation key for the outcome, which is empty for a plain query. The codec and the
 * constructor both enforce the 96-character limit on the key, and the codec calls the constructor
 * when decoding.
 */
package dev.braritec.rpg.territory;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record BeaconProtectionResponsePayload(
        BeaconProtectionSnapshot snapshot,
        String statusKey
) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<BeaconProtectionResponsePayload> TYPE =
            new CustomPacketPayload.Type<>(
                    Identifier.fromNamespaceAndPath(
                            "braritec_rpg",
                            "beacon_protection_response"
                    )
            );

    public static final StreamCodec<RegistryFriendlyByteBuf, BeaconProtectionResponsePayload> CODEC =
            StreamCodec.composite(
                    BeaconProtectionSnapshot.STREAM_CODEC,
                    BeaconProtectionResponsePayload::snapshot,
                    ByteBufCodecs.stringUtf8(96),
                    BeaconProtectionResponsePayload::statusKey,
                    BeaconProtectionResponsePayload::new
            );

    /**
     * The check also runs on the sending side, so a key that is too long fails when the payload is
     * created rather than during encoding.
     */
    public BeaconProtectionResponsePayload {
        if (snapshot == null || statusKey == null
                || statusKey.length() > 96) {
            throw new IllegalArgumentException("Invalid beacon protection response");
        }
    }

    @Override
    public CustomPacketPayload.Type<BeaconProtectionResponsePayload> type() {
        return TYPE;
    }
}
