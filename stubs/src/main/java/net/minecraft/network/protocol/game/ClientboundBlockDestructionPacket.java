// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundBlockDestructionPacket: the crack stage (0 to 9, else none) a breaker shows on a block.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;

public record ClientboundBlockDestructionPacket(int id, BlockPos pos, int progress) implements Packet<ClientGamePacketListener> {
    public int getId() {
        return id;
    }

    public BlockPos getPos() {
        return pos;
    }

    public int getProgress() {
        return progress;
    }
}
