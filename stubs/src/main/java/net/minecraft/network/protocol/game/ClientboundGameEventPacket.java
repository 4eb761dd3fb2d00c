// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundGameEventPacket: a game event for the client (a change of game mode) with its value.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundGameEventPacket(Type event, float param) implements Packet<ClientGamePacketListener> {
    public static final Type CHANGE_GAME_MODE = new Type(3);

    public Type getEvent() {
        return event;
    }

    public float getParam() {
        return param;
    }

    public record Type(int id) {
    }
}
