// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundOpenScreenPacket: opens a menu screen.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.inventory.MenuType;

/**
 * Handling it does nothing in this stub, unlike Minecraft, which passes it to the listener.
 */
public class ClientboundOpenScreenPacket implements Packet<ClientGamePacketListener> {
    private final int containerId;
    private final MenuType<?> type;
    private final Component title;

    public ClientboundOpenScreenPacket(int containerId, MenuType<?> type, Component title) {
        this.containerId = containerId;
        this.type = type;
        this.title = title;
    }

    public int getContainerId() {
        return containerId;
    }

    public MenuType<?> getType() {
        return type;
    }

    public Component getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return "ClientboundOpenScreenPacket[containerId=" + containerId + ", type=" + type + ", title=" + (title == null ? null : title.getString()) + "]";
    }
}
