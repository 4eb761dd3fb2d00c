// Stand-in for Minecraft's net.minecraft.network.protocol.common.ClientboundResourcePackPushPacket: asks the client to load a resource pack.
package net.minecraft.network.protocol.common;

import java.util.Optional;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundResourcePackPushPacket(UUID id, String url, String hash, boolean required, Optional<Component> prompt) implements Packet<ClientCommonPacketListener> {
}
