/*
 * Client-to-server attempt that carries a door position and a typed code. The stream codec reads
 * at most 4 UTF-8 characters. The constructor rejects a null position or a code that fails
 * BeaconCodeRules.validCode, so a malformed packet throws while it is being decoded, before the
 * server handler runs.
 */
package dev.braritec.rpg.territory;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record DoorCodeLockAttemptPayload(BlockPos doorPos, String code)
        implements CustomPacketPayload {
    public static final Type<DoorCodeLockAttemptPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("braritec_rpg", "door_code_lock_attempt"));
    public static final StreamCodec<RegistryFriendlyByteBuf, DoorCodeLockAttemptPayload> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, DoorCodeLockAttemptPayload::doorPos,
            ByteBufCodecs.stringUtf8(4), DoorCodeLockAttemptPayload::code,
            DoorCodeLockAttemptPayload::new);

    public DoorCodeLockAttemptPayload {
        if (doorPos == null || !BeaconCodeRules.validCode(code)) {
            throw new IllegalArgumentException("Invalid door CODE LOCK attempt");
        }
        doorPos = doorPos.immutable();
    }

    @Override
    public Type<DoorCodeLockAttemptPayload> type() {
        return TYPE;
    }

    @Override
    public String toString() {
        return "Forest door CODE LOCK attempt [redacted]";
    }
}
