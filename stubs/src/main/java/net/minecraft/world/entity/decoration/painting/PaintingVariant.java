// Stand-in for Minecraft's net.minecraft.world.entity.decoration.painting.PaintingVariant: a painting's size and asset, read from the data packs' painting_variant files.
package net.minecraft.world.entity.decoration.painting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ExtraCodecs;

public record PaintingVariant(int width, int height, Identifier assetId) {
    /**
     * Reads no title or author, which the game's variants also carry.
     */
    public static final Codec<PaintingVariant> DIRECT_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            ExtraCodecs.intRange(1, 16).fieldOf("width").forGetter(PaintingVariant::width),
            ExtraCodecs.intRange(1, 16).fieldOf("height").forGetter(PaintingVariant::height),
            Identifier.CODEC.fieldOf("asset_id").forGetter(PaintingVariant::assetId)
    ).apply(instance, PaintingVariant::new));
}
