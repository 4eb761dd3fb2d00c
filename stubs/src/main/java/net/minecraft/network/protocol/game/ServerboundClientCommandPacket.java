// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundClientCommandPacket: the client asks to respawn (the death screen's button).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ServerboundClientCommandPacket implements Packet<ServerGamePacketListener> {
    private final Action action;

    public ServerboundClientCommandPacket(Action action) {
        this.action = action;
    }

    public Action getAction() {
        return action;
    }

    public enum Action {
        PERFORM_RESPAWN
    }
}
