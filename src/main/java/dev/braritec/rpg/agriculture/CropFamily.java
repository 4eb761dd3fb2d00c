/*
 * Groups the supported crop blocks into three families, which drive rotation, season and biome
 * scoring. The names are saved through the enum constant names.
 */
package dev.braritec.rpg.agriculture;

import com.mojang.serialization.Codec;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public enum CropFamily {
    GRAIN,
    ROOT,
    FLOWER;

    public static final Codec<CropFamily> CODEC = Codec.STRING.xmap(CropFamily::valueOf, Enum::name);

    /**
     * Returns null for any block outside the six supported crops, and callers treat that as
     * untracked.
     */
    public static CropFamily from(Block block) {
        if (block == Blocks.WHEAT) {
            return GRAIN;
        }
        if (block == Blocks.CARROTS || block == Blocks.POTATOES || block == Blocks.BEETROOTS) {
            return ROOT;
        }
        if (block == Blocks.TORCHFLOWER_CROP || block == Blocks.PITCHER_CROP) {
            return FLOWER;
        }
        return null;
    }
}
