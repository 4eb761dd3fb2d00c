// Stand-in for Minecraft's net.minecraft.util.Brightness: a block and sky light pair.
package net.minecraft.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public record Brightness(int block, int sky) {
    public static final Brightness FULL_BRIGHT = new Brightness(15, 15);
    public static final Codec<Brightness> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.intRange(0, 15).fieldOf("block").forGetter(Brightness::block),
            Codec.intRange(0, 15).fieldOf("sky").forGetter(Brightness::sky)).apply(i, Brightness::new));

    public int pack() {
        return LightCoordsUtil.pack(block, sky);
    }
}
