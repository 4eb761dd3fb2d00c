/*
 * Wraps InventoryLockData in a custom payload; its codec reuses the lock data's own stream codec
 * and only wraps or unwraps the record on each side.
 */
package dev.braritec.rpg.network;

import dev.braritec.rpg.inventory.InventoryLockData;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record InventoryLockStatePayload(InventoryLockData locks) implements CustomPacketPayload {
    public static final Type<InventoryLockStatePayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("braritec_rpg", "inventory_lock_state"));
    /**
     * map turns the lock codec into a payload codec, and cast adapts its buffer type to
     * RegistryFriendlyByteBuf.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, InventoryLockStatePayload> CODEC =
            InventoryLockData.STREAM_CODEC.map(
                    InventoryLockStatePayload::new, InventoryLockStatePayload::locks).cast();

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
