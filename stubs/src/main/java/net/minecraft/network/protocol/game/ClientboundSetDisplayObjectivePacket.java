// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSetDisplayObjectivePacket: which objective (none: null) a display slot of the client's scoreboard shows.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.scores.DisplaySlot;

public record ClientboundSetDisplayObjectivePacket(DisplaySlot slot, String objectiveName) implements Packet<ClientGamePacketListener> {
}
