/*
 * Two checks gate automatic block changes in the End. writable combines chunk loading, the world
 * border, a caller-supplied local rule and territory build rules, and turns any exception into a
 * refusal. footprint runs writable on every cell of a square pad and also checks its floor and
 * clearance.
 */
package dev.braritec.rpg.endgame;

import dev.braritec.rpg.territory.TerritoryCompatibility;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Conservative local-permission and footprint validation for system-owned blocks. */
public final class EndPlacementSafety {
    private EndPlacementSafety() {
    }

    /** Whether a system actor may change the block at {@code pos}. */
    public static boolean writable(ServerLevel level, BlockPos pos, Predicate<BlockPos> localPermission) {
        try {
            // The checks short-circuit in order, so the local predicate and the territory lookup
            // only see loaded positions inside the border.
            return level.isLoaded(pos)
                    && level.getWorldBorder().isWithinBounds(pos)
                    && localPermission.test(pos)
                    && TerritoryCompatibility.allows(level, pos, null, TerritoryCompatibility.Action.BUILD);
        } catch (RuntimeException ignored) {
            // Fail closed if a permission check throws.
            return false;
        }
    }

    /** Accepts only a writable square with an End stone floor and three blocks of air above it. */
    public static boolean footprint(ServerLevel level, BlockPos center, int radius,
            Predicate<BlockPos> localPermission) {
        // Radius 1 to 4 gives a 3x3 to 9x9 square, and the height guard keeps y - 2 and y + 2
        // within world limits.
        if (radius < 1 || radius > 4
                || center.getY() - 2 < level.getMinY()
                || center.getY() + 2 > level.getMaxY()) {
            return false;
        }
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                BlockPos floor = center.offset(dx, -1, dz);
                for (int dy = 0; dy <= 3; dy++) {
                    BlockPos pos = floor.above(dy);
                    if (!writable(level, pos, localPermission)) {
                        return false;
                    }
                    BlockState state = level.getBlockState(pos);
                    // The floor row at y - 1 must be End stone, or air resting on End stone, and
                    // the rows from y to y + 2 must all be air.
                    if (dy == 0) {
                        if (!state.is(Blocks.END_STONE)
                                && (!state.isAir() || !level.getBlockState(pos.below()).is(Blocks.END_STONE))) {
                            return false;
                        }
                    } else if (!state.isAir()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
