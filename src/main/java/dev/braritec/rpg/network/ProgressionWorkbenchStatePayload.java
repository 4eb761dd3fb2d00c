/*
 * Reports the workbench view for one position: the player's progression data, their specialization
 * and whether the workbench may be used. The codec writes position, progression, specialization
 * and the accessible flag in that order, the specialization going through its general Codec
 * wrapped as a stream codec. unavailable builds a default state for a workbench that cannot be
 * used.
 */
package dev.braritec.rpg.network;

import dev.braritec.rpg.progression.PlayerProgressionData;
import dev.braritec.rpg.specialization.RpgSpecialization;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ProgressionWorkbenchStatePayload(BlockPos pos, PlayerProgressionData progression,
        RpgSpecialization specialization, boolean accessible) implements CustomPacketPayload {
    public static final Type<ProgressionWorkbenchStatePayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("braritec_rpg", "progression_workbench_state"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ProgressionWorkbenchStatePayload> CODEC =
            StreamCodec.composite(BlockPos.STREAM_CODEC, ProgressionWorkbenchStatePayload::pos,
                    PlayerProgressionData.STREAM_CODEC, ProgressionWorkbenchStatePayload::progression,
                    ByteBufCodecs.fromCodec(RpgSpecialization.CODEC),
                    ProgressionWorkbenchStatePayload::specialization,
                    ByteBufCodecs.BOOL, ProgressionWorkbenchStatePayload::accessible,
                    ProgressionWorkbenchStatePayload::new);

    public ProgressionWorkbenchStatePayload {
        // Null arguments throw NullPointerException here rather than IllegalArgumentException; the
        // position is stored as a fixed copy.
        pos = Objects.requireNonNull(pos).immutable();
        Objects.requireNonNull(progression);
        Objects.requireNonNull(specialization);
    }

    /**
     * Pairs the given position with initial progression, RpgSpecialization.NONE and accessible
     * false.
     */
    public static ProgressionWorkbenchStatePayload unavailable(BlockPos pos) {
        return new ProgressionWorkbenchStatePayload(pos, PlayerProgressionData.initial(),
                RpgSpecialization.NONE, false);
    }

    @Override
    public Type<ProgressionWorkbenchStatePayload> type() {
        return TYPE;
    }
}
