// Stand-in for Minecraft's net.minecraft.world.level.levelgen.placement.PlacementFilter: a placement step that keeps or drops a position.
package net.minecraft.world.level.levelgen.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

public interface PlacementFilter extends PlacementModifier {
    boolean shouldPlace(PlacementContext context, RandomSource random, BlockPos pos);
}
