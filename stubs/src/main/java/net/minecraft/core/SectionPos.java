// Stand-in for Minecraft's net.minecraft.core.SectionPos: the position of a 16x16x16 section.
package net.minecraft.core;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.StreamCodec;

public class SectionPos extends Vec3i {
    public static final StreamCodec<ByteBuf, SectionPos> STREAM_CODEC = StreamCodec.of((buf, pos) -> buf.writeLong(pos.asLong()),
            buf -> SectionPos.of(buf.readLong()));

    protected SectionPos(int x, int y, int z) {
        super(x, y, z);
    }

    public static SectionPos of(int x, int y, int z) {
        return new SectionPos(x, y, z);
    }

    public static SectionPos of(BlockPos pos) {
        return new SectionPos(blockToSectionCoord(pos.getX()), blockToSectionCoord(pos.getY()), blockToSectionCoord(pos.getZ()));
    }

    public static SectionPos of(long packed) {
        return new SectionPos((int) (packed >> 42), (int) (packed << 44 >> 44), (int) (packed << 22 >> 42));
    }

    public static int blockToSectionCoord(int coord) {
        return coord >> 4;
    }

    public static int blockToSectionCoord(double coord) {
        return (int) Math.floor(coord) >> 4;
    }

    public static int sectionRelative(int coord) {
        return coord & 15;
    }

    public static short sectionRelativePos(BlockPos pos) {
        return (short) (sectionRelative(pos.getX()) << 8 | sectionRelative(pos.getZ()) << 4 | sectionRelative(pos.getY()));
    }

    public static int sectionToBlockCoord(int coord) {
        return coord << 4;
    }

    public int x() {
        return getX();
    }

    public int y() {
        return getY();
    }

    public int z() {
        return getZ();
    }

    public int minBlockX() {
        return sectionToBlockCoord(getX());
    }

    public int minBlockY() {
        return sectionToBlockCoord(getY());
    }

    public int minBlockZ() {
        return sectionToBlockCoord(getZ());
    }

    public long asLong() {
        return ((long) getX() & 0x3FFFFFL) << 42 | ((long) getY() & 0xFFFFFL) | ((long) getZ() & 0x3FFFFFL) << 20;
    }
}
