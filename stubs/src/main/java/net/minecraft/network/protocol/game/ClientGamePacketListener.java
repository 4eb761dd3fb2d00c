// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientGamePacketListener: the client side of game packets.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.common.ClientCommonPacketListener;
public interface ClientGamePacketListener extends ClientCommonPacketListener {
}
