// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket: several block changes in one section.
package net.minecraft.network.protocol.game;

import java.util.function.BiConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class ClientboundSectionBlocksUpdatePacket implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<FriendlyByteBuf, ClientboundSectionBlocksUpdatePacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> {
                SectionPos.STREAM_CODEC.encode(buf, packet.sectionPos);
                buf.writeVarInt(packet.positions.length);
                for (int i = 0; i < packet.positions.length; i++) {
                    buf.writeVarLong((long) Block.getId(packet.states[i]) << 12 | packet.positions[i] & 0xFFFL);
                }
            }, buf -> {
                SectionPos section = SectionPos.STREAM_CODEC.decode(buf);
                int n = buf.readVarInt();
                short[] positions = new short[n];
                BlockState[] states = new BlockState[n];
                for (int i = 0; i < n; i++) {
                    long entry = buf.readVarLong();
                    positions[i] = (short) (entry & 0xFFFL);
                    states[i] = Block.stateById((int) (entry >>> 12));
                }
                return new ClientboundSectionBlocksUpdatePacket(section, positions, states);
            });
    private final SectionPos sectionPos;
    private final short[] positions;
    private final BlockState[] states;

    /**
     * Takes ready arrays of positions and states, unlike Minecraft, whose constructor takes a set
     * of packed positions and reads each state from a chunk section.
     */
    public ClientboundSectionBlocksUpdatePacket(SectionPos sectionPos, short[] positions, BlockState[] states) {
        this.sectionPos = sectionPos;
        this.positions = positions;
        this.states = states;
    }

    public void runUpdates(BiConsumer<BlockPos, BlockState> consumer) {
        for (int i = 0; i < positions.length; i++) {
            short p = positions[i];
            // A new BlockPos per entry, where Minecraft reuses one mutable position.
            BlockPos pos = new BlockPos(sectionPos.minBlockX() + (p >>> 8 & 15), sectionPos.minBlockY() + (p & 15), sectionPos.minBlockZ() + (p >>> 4 & 15));
            consumer.accept(pos, states[i]);
        }
    }
}
