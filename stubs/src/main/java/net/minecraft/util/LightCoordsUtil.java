// Stand-in for Minecraft's net.minecraft.util.LightCoordsUtil: packs block and sky light into one int.
package net.minecraft.util;

public class LightCoordsUtil {
    public static int pack(int block, int sky) {
        return block << 4 | sky << 20;
    }

    public static int block(int packed) {
        return packed >>> 4 & 0xF;
    }

    public static int sky(int packed) {
        return packed >>> 20 & 0xF;
    }

    public static int withBlock(int packed, int block) {
        return pack(block, sky(packed));
    }
}
