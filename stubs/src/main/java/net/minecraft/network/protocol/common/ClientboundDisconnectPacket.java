// Stand-in for Minecraft's net.minecraft.network.protocol.common.ClientboundDisconnectPacket: tells the client why it is disconnected.
package net.minecraft.network.protocol.common;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundDisconnectPacket(Component reason) implements Packet<ClientCommonPacketListener> {
}
