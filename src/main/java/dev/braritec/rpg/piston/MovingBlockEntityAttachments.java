/*
 * Keeps an NBT payload with a piston's moving block entity and, on the server, also mirrors it
 * into server-wide saved data keyed by dimension id and block position. `set` writes both stores,
 * `get` reads the attachment first and falls back to the saved copy when the attachment is
 * missing, and `clear` removes both. Each store gets its own copy of the tag, and `get` hands back
 * a fresh copy, so callers never share the stored instance.
 */
package dev.braritec.rpg.piston;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.piston.PistonMovingBlockEntity;

public final class MovingBlockEntityAttachments {
    /**
     * Persistent with the CompoundTag codec, so the tag is serialized along with the block entity.
     */
    public static final AttachmentType<CompoundTag> PAYLOAD = AttachmentRegistry.create(
            Identifier.fromNamespaceAndPath("braritec_rpg", "moving_block_entity_payload"),
            builder -> builder.persistent(CompoundTag.CODEC)
    );

    private MovingBlockEntityAttachments() {
    }

    public static void initialize() {
        // Loading this class registers the NBT attachment type during common initialization.
    }

    public static void set(PistonMovingBlockEntity movingBlockEntity, CompoundTag payload) {
        // Copied so that later edits to the caller's tag do not change the attached value.
        movingBlockEntity.setAttached(PAYLOAD, payload.copy());
        // Only server levels reach the saved state; on a client level only the attachment is
        // written.
        if (movingBlockEntity
                .getLevel() instanceof ServerLevel serverLevel) {
            portablePistonPayloadState(serverLevel).put(new PortablePistonPayloadState.Payload(
                    serverLevel.dimension().identifier().toString(),
                    movingBlockEntity.getBlockPos(),
                    payload.copy()));
        }
    }

    public static CompoundTag get(PistonMovingBlockEntity movingBlockEntity) {
        CompoundTag payload = movingBlockEntity.getAttached(PAYLOAD);
        // The fallback runs only when no attachment exists, so a present attachment always wins
        // over the saved copy.
        if (payload == null && movingBlockEntity
                .getLevel() instanceof ServerLevel serverLevel) {
            PortablePistonPayloadState.Payload saved = portablePistonPayloadState(serverLevel).get(
                    serverLevel.dimension().identifier().toString(),
                    movingBlockEntity.getBlockPos());
            if (saved != null) {
                payload = saved.data();
            }
        }
        // A missing payload in both places yields null; otherwise a copy is returned, keeping the
        // stored tag unchanged.
        return payload == null ? null : payload.copy();
    }

    public static void clear(PistonMovingBlockEntity movingBlockEntity) {
        // Both stores are cleared so a later `get` cannot revive the payload from the saved-data
        // fallback.
        movingBlockEntity.removeAttached(PAYLOAD);
        if (movingBlockEntity
                .getLevel() instanceof ServerLevel serverLevel) {
            portablePistonPayloadState(serverLevel).remove(
                    serverLevel.dimension().identifier().toString(),
                    movingBlockEntity.getBlockPos());
        }
    }

    private static PortablePistonPayloadState portablePistonPayloadState(ServerLevel level) {
        return PortablePistonPayloadState.get(level.getServer());
    }
}
