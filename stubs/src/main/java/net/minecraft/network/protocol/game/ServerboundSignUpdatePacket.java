// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundSignUpdatePacket: the four lines a player wrote on one side of a sign.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;

public class ServerboundSignUpdatePacket implements Packet<ServerGamePacketListener> {
    private final BlockPos pos;
    private final boolean isFrontText;
    private final String[] lines;

    public ServerboundSignUpdatePacket(BlockPos pos, boolean isFrontText, String line1, String line2, String line3, String line4) {
        this.pos = pos;
        this.isFrontText = isFrontText;
        this.lines = new String[] {line1, line2, line3, line4};
    }

    public BlockPos getPos() {
        return pos;
    }

    public boolean isFrontText() {
        return isFrontText;
    }

    public String[] getLines() {
        return lines;
    }
}
