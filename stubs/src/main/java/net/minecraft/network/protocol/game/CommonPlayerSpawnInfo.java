// Stand-in for Minecraft's net.minecraft.network.protocol.game.CommonPlayerSpawnInfo: what a client is told of the level its player plays in.
package net.minecraft.network.protocol.game;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

public record CommonPlayerSpawnInfo(Holder<DimensionType> dimensionType, ResourceKey<Level> dimension) {
}
