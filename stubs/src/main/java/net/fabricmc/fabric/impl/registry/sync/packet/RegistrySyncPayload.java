// Stand-in for Fabric API's RegistrySyncPayload: the payload type Fabric's registry sync would use (only its id here).
package net.fabricmc.fabric.impl.registry.sync.packet;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public class RegistrySyncPayload implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<RegistrySyncPayload> ID =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("fabric", "registry/sync"));

    @Override
    public CustomPacketPayload.Type<RegistrySyncPayload> type() {
        return ID;
    }
}
