/*
 * Reads the world around a beacon to decide whether it still works and how large a protected area
 * its pyramid supports. Both methods only read block states and never load chunks, so they must
 * decide how to treat positions that are not loaded: active treats them as acceptable, while
 * observedArea gives up and returns empty if a layer cannot be fully seen.
 */
package dev.braritec.rpg.territory;

import java.util.OptionalInt;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BeaconBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class BeaconPyramidGeometry {
    /**
     * Needs a beacon block whose block entity has at least one beam section and whose loaded 3x3
     * base directly below is all beacon base blocks; base positions that are not loaded are
     * skipped, not counted as missing.
     */
    public static boolean active(ServerLevel level, BlockPos beaconPos) {
        // An unloaded beacon is assumed to still be active.
        if (!level.isLoaded(beaconPos)) {
            return true;
        }
        BlockState beacon = level.getBlockState(beaconPos);
        if (!beacon.is(Blocks.BEACON)
                || !(level.getBlockEntity(beaconPos) instanceof BeaconBlockEntity entity)
                || entity.getBeamSections().isEmpty()) {
            return false;
        }
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                BlockPos base = beaconPos.offset(x, -1, z);
                if (level.isLoaded(base) && !level.getBlockState(base).is(BlockTags.BEACON_BASE_BLOCKS)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static int area(ServerLevel level, BlockPos beaconPos) {
        return observedArea(level, beaconPos)
                .orElse(32);
    }

    /**
     * Layer n is the (2n+1) by (2n+1) square n blocks below the beacon, checked for n from 1 to 4.
     * Example: layers 1 and 2 are complete and layer 3 holds a stone block, so completed is 2 and
     * the result is areaSize(2, false).
     */
    public static OptionalInt observedArea(ServerLevel level, BlockPos beaconPos) {
        int completed = 0;
        boolean allNetherite = true;
        for (int layer = 1; layer <= 4; layer++) {
            boolean absent = false;
            boolean unloaded = false;
            for (int x = -layer; x <= layer; x++) {
                for (int z = -layer; z <= layer; z++) {
                    BlockPos source = beaconPos.offset(x, -layer, z);
                    if (level.isOutsideBuildHeight(source)) {
                        absent = true;
                    } else if (!level.isLoaded(source)) {
                        unloaded = true;
                    } else {
                        BlockState state = level.getBlockState(source);
                        // A position above or below the build height also counts as absent, so a
                        // beacon near the world floor stops at the last layer that fits.
                        absent |= !state.is(BlockTags.BEACON_BASE_BLOCKS);
                        allNetherite &= state.is(Blocks.NETHERITE_BLOCK);
                    }
                }
            }
            // A missing block ends the scan even if the same layer also has unloaded positions,
            // because that layer is already known to be incomplete.
            if (absent) {
                break;
            }
            // A layer that has no missing blocks but still has unloaded ones is unknown, so the
            // whole result is empty instead of a size that might be too small.
            if (unloaded) {
                return OptionalInt.empty();
            }
            completed = layer;
        }
        // No complete layer gives empty. The netherite bonus applies only to a full 4-layer
        // pyramid, and allNetherite was cleared by any loaded non-netherite block seen during the
        // scan.
        return completed == 0
                ? OptionalInt.empty()
                : OptionalInt.of(BeaconProtectionAreaRules.areaSize(completed, completed == 4 && allNetherite));
    }

    private BeaconPyramidGeometry() {
    }
}
