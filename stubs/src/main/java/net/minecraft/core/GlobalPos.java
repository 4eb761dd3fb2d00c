// Stand-in for Minecraft's net.minecraft.core.GlobalPos: a block position in a dimension.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record GlobalPos(ResourceKey<Level> dimension, BlockPos pos) {
    public static final Codec<GlobalPos> CODEC = RecordCodecBuilder.create(i -> i.group(
            ResourceKey.codec(Registries.DIMENSION).fieldOf("dimension").forGetter(GlobalPos::dimension),
            BlockPos.CODEC.fieldOf("pos").forGetter(GlobalPos::pos)).apply(i, GlobalPos::of));

    public static GlobalPos of(ResourceKey<Level> dimension, BlockPos pos) {
        return new GlobalPos(dimension, pos.immutable());
    }

    public boolean isCloseEnough(ResourceKey<Level> otherDimension, BlockPos otherPos, int distance) {
        return dimension.equals(otherDimension) && pos.distChessboard(otherPos) <= distance;
    }

    @Override
    public String toString() {
        return dimension + " " + pos;
    }
}
