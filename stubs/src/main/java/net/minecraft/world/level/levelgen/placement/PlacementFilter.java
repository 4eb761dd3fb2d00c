// Stand-in for Minecraft's net.minecraft.world.level.levelgen.placement.PlacementFilter: a placement step that keeps or drops a position.
package net.minecraft.world.level.levelgen.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

public interface PlacementFilter extends PlacementModifier {
    boolean shouldPlace(PlacementContext context, RandomSource random, BlockPos pos);

    @Override
    default java.util.stream.Stream<BlockPos> getPositions(PlacementContext context, RandomSource random, BlockPos pos) {
        return shouldPlace(context, random, pos) ? java.util.stream.Stream.of(pos) : java.util.stream.Stream.empty();
    }
}
