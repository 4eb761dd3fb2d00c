// Stand-in for Minecraft's net.minecraft.network.protocol.common.ServerCommonPacketListener: the server side of common packets.
package net.minecraft.network.protocol.common;

import net.minecraft.network.PacketListener;
public interface ServerCommonPacketListener extends PacketListener {
}
