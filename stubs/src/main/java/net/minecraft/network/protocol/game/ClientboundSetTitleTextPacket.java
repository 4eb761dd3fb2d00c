// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket: the title text.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetTitleTextPacket(Component text) implements Packet<ClientGamePacketListener> {
}
