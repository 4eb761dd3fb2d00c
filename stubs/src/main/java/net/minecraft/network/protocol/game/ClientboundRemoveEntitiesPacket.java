// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket: entities the client forgets.
package net.minecraft.network.protocol.game;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;
import net.minecraft.network.protocol.Packet;

/**
 * handle does nothing here; Minecraft's calls the listener.
 */
public record ClientboundRemoveEntitiesPacket(IntList entityIds) implements Packet<ClientGamePacketListener> {
    public ClientboundRemoveEntitiesPacket(int... ids) {
        this(new IntArrayList(ids));
    }
}
