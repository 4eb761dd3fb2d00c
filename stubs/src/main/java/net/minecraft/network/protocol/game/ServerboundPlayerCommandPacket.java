// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket: the player starts or stops sprinting and similar.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ServerboundPlayerCommandPacket implements Packet<ServerGamePacketListener> {
    private final int id;
    private final Action action;
    private final int data;

    /**
     * Takes the entity id itself, where Minecraft's constructor takes the entity.
     */
    public ServerboundPlayerCommandPacket(int id, Action action, int data) {
        this.id = id;
        this.action = action;
        this.data = data;
    }

    public int getId() {
        return id;
    }

    public Action getAction() {
        return action;
    }

    public int getData() {
        return data;
    }

    public enum Action {
        STOP_SLEEPING, START_SPRINTING, STOP_SPRINTING, START_RIDING_JUMP, STOP_RIDING_JUMP, OPEN_INVENTORY, START_FALL_FLYING
    }
}
