/*
 * Server-to-client prompt that tells the client which door to show a code entry for. It carries a
 * translation key for the last status, whether access was granted, the remaining tries and when a
 * block ends. The constructor enforces the same limits the codec and the sender use: a status key
 * of at most 96 characters, 0 to 3 remaining tries and a non-negative block time.
 */
package dev.braritec.rpg.territory;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record DoorCodeLockPromptPayload(
        BlockPos doorPos,
        String statusKey,
        boolean authorized,
        int attemptsRemaining,
        long blockedUntilMillis) implements CustomPacketPayload {
    public static final Type<DoorCodeLockPromptPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("braritec_rpg", "door_code_lock_prompt"));
    public static final StreamCodec<RegistryFriendlyByteBuf, DoorCodeLockPromptPayload> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, DoorCodeLockPromptPayload::doorPos,
            ByteBufCodecs.stringUtf8(96), DoorCodeLockPromptPayload::statusKey,
            ByteBufCodecs.BOOL, DoorCodeLockPromptPayload::authorized,
            ByteBufCodecs.VAR_INT, DoorCodeLockPromptPayload::attemptsRemaining,
            ByteBufCodecs.VAR_LONG, DoorCodeLockPromptPayload::blockedUntilMillis,
            DoorCodeLockPromptPayload::new);

    public DoorCodeLockPromptPayload {
        if (doorPos == null || statusKey == null || statusKey.length() > 96
                || attemptsRemaining < 0
                || attemptsRemaining > 3
                || blockedUntilMillis < 0L) {
            throw new IllegalArgumentException("Invalid door CODE LOCK prompt");
        }
        doorPos = doorPos.immutable();
    }

    @Override
    public Type<DoorCodeLockPromptPayload> type() {
        return TYPE;
    }
}
