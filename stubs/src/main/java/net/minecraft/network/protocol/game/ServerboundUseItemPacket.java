// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundUseItemPacket: the player uses the item in a hand.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;

public record ServerboundUseItemPacket(InteractionHand hand, int sequence) implements Packet<ServerGamePacketListener> {
}
