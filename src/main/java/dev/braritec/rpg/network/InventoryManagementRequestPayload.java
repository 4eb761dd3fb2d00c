/*
 * Describes one inventory action on a menu as three variable-length ints: the menu id, the action
 * and the player slot. The action travels as its ordinal and is turned back into a constant by
 * InventoryManagementAction.byId.
 */
package dev.braritec.rpg.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record InventoryManagementRequestPayload(int menuId, InventoryManagementAction action, int playerSlot)
        implements CustomPacketPayload {
    public static final Type<InventoryManagementRequestPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("braritec_rpg", "inventory_management"));
    public static final StreamCodec<RegistryFriendlyByteBuf, InventoryManagementRequestPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, InventoryManagementRequestPayload::menuId,
                    ByteBufCodecs.VAR_INT.map(InventoryManagementAction::byId, InventoryManagementAction::ordinal),
                    InventoryManagementRequestPayload::action,
                    ByteBufCodecs.VAR_INT, InventoryManagementRequestPayload::playerSlot,
                    InventoryManagementRequestPayload::new);

    /**
     * Only the action is checked; menuId and playerSlot pass with any int value, including
     * negatives.
     */
    public InventoryManagementRequestPayload {
        if (action == null) throw new IllegalArgumentException("Inventory action cannot be null");
    }

    @Override
    public Type<InventoryManagementRequestPayload> type() {
        return TYPE;
    }
}
