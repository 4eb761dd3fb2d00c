/*
 * Server-to-client answer to one inspection request: it echoes the request sequence and carries at
 * most one of an entity snapshot or a protected-structure snapshot. The codec writes the sequence
 * and then the two optional sections. The compact constructor rejects any instance that has a null
 * Optional or both sections present, and this includes instances decoded from the wire.
 */
package dev.braritec.rpg.spyglass;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Server response for the newest accepted spyglass request.
 *
 * @param sequence request sequence being answered.
 * @param target current authoritative entity snapshot when the trace hit an eligible mob.
 */
public record SpyglassInspectResponsePayload(
    int sequence,
    Optional<SpyglassTargetSnapshot> target,
    Optional<SpyglassStructureSnapshot> structure
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SpyglassInspectResponsePayload> TYPE =
        new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("braritec_rpg", "spyglass_inspect_response"));

    /**
     * The field order here fixes the wire layout: a VarInt sequence, then each optional as a
     * presence flag followed by that snapshot's own stream codec.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SpyglassInspectResponsePayload> CODEC =
        StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SpyglassInspectResponsePayload::sequence,
            ByteBufCodecs.optional(SpyglassTargetSnapshot.STREAM_CODEC), SpyglassInspectResponsePayload::target,
            ByteBufCodecs.optional(SpyglassStructureSnapshot.STREAM_CODEC), SpyglassInspectResponsePayload::structure,
            SpyglassInspectResponsePayload::new
        );

    public SpyglassInspectResponsePayload {
        if (sequence < 0 || target == null || structure == null || (target.isPresent() && structure.isPresent())) {
            throw new IllegalArgumentException("Invalid spyglass response");
        }
    }

    /**
     * Convenience form for entity-only responses; the structure side is always empty.
     */
    public SpyglassInspectResponsePayload(int sequence, Optional<SpyglassTargetSnapshot> target) {
        this(sequence, target, Optional.empty());
    }

    @Override
    public CustomPacketPayload.Type<SpyglassInspectResponsePayload> type() {
        return TYPE;
    }
}
