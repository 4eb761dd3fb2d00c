// Stand-in for Minecraft's net.minecraft.world.entity.decoration.painting.PaintingVariant: a painting's size and asset.
package net.minecraft.world.entity.decoration.painting;

import net.minecraft.resources.Identifier;

public record PaintingVariant(int width, int height, Identifier assetId) {
}
