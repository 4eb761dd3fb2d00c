// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerGamePacketListener: the server side of game packets.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.common.ServerCommonPacketListener;
public interface ServerGamePacketListener extends ServerCommonPacketListener {
}
