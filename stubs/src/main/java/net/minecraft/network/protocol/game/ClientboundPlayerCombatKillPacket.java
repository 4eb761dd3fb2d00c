// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket: the death message of a player.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundPlayerCombatKillPacket(int playerId, Component message) implements Packet<ClientGamePacketListener> {
}
