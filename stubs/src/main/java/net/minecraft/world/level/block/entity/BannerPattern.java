// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BannerPattern: a banner pattern's asset id and name key.
package net.minecraft.world.level.block.entity;

import net.minecraft.resources.Identifier;

public record BannerPattern(Identifier assetId, String translationKey) {
}
