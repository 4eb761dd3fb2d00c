// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSetScorePacket: a holder's score on an objective.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetScorePacket(String owner, String objectiveName, int score) implements Packet<ClientGamePacketListener> {
}
