/*
 * Sends a player's progressive-help state as two bit masks, discovered and mastered. The compact
 * constructor rejects any snapshot that breaks their relationship, and decoded packets pass
 * through it too.
 */
package dev.braritec.rpg.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record CrossLoaderHelpPayload(
        long discoveredMask,
        long masteredMask
) implements CustomPacketPayload {
    /**
     * Only the low 24 bits may be set in either mask.
     */
    public static final long KNOWN_MASK = 0xFFFFFFL;
    public static final Type<CrossLoaderHelpPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("braritec_rpg", "cross_loader_help_v1")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, CrossLoaderHelpPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_LONG, CrossLoaderHelpPayload::discoveredMask,
            ByteBufCodecs.VAR_LONG, CrossLoaderHelpPayload::masteredMask,
            CrossLoaderHelpPayload::new
    );

    public CrossLoaderHelpPayload {
        // Mastered must be a subset of discovered: with discovered 0b0110, mastered 0b0100 passes,
        // but mastered 0b1000 fails because 0b1000 & ~0b0110 is 0b1000.
        if (discoveredMask < 0L || (discoveredMask & ~KNOWN_MASK) != 0L
                || masteredMask < 0L || (masteredMask & ~discoveredMask) != 0L) {
            throw new IllegalArgumentException("Invalid progressive-help snapshot");
        }
    }

    @Override
    public Type<CrossLoaderHelpPayload> type() {
        return TYPE;
    }
}
