// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundContainerClickPacket: a click in a container.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.inventory.ContainerInput;

public record ServerboundContainerClickPacket(int containerId, int stateId, short slotNum, byte buttonNum, ContainerInput containerInput) implements Packet<ServerGamePacketListener> {
}
