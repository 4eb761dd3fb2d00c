/*
 * Inspects blocks to classify naval markers, reports what a waypoint or port still lacks, and
 * decides whether a player may build around a position. missing returns a short status key:
 * "ready" when every requirement holds, otherwise the first unmet requirement in a fixed order.
 */
package dev.braritec.rpg.industry.naval;

import dev.braritec.rpg.industry.pets.PetService;
import dev.braritec.rpg.industry.voyage.VoyageEnvironment;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Checks naval markers, port platforms, surrounding water and build permission. */
public final class NavalPlaces {
    /**
     * Returns 0 for a cartography table, 1 for a lantern on green wool, 2 for a lantern on red
     * wool, and -1 for anything else.
     */
    public static int kind(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.is(Blocks.CARTOGRAPHY_TABLE)) return 0;
        if (state.is(Blocks.LANTERN) || state.is(Blocks.SOUL_LANTERN)) {
            BlockState base = level.getBlockState(pos.below());
            if (base.is(Blocks.WOOL.pick(DyeColor.GREEN))) return 1;
            if (base.is(Blocks.WOOL.pick(DyeColor.RED))) return 2;
        }
        return -1;
    }
    /**
     * Needs a loaded chunk, water fluid at the position, and air directly above it.
     */
    public static boolean water(ServerLevel level, BlockPos pos) {
        return level.hasChunkAt(pos) && level.getFluidState(pos).is(FluidTags.WATER)
                && level.getBlockState(pos.above()).isAir();
    }
    /**
     * The checks run in order: area loaded, then the expected marker kind, then the kind-specific
     * needs. Lantern markers need water; tables need a platform, a light, a fence and a berth.
     */
    public static String missing(ServerLevel level, BlockPos pos, int kind) {
        if (!VoyageEnvironment.loaded(level, pos, 5, -2, 3)) return "loaded";
        if (kind(level, pos) != kind) return "marker";
        if (kind != 0) {
            // At least one horizontal neighbour of the wool block must be open water.
            for (Direction side : Direction.Plane.HORIZONTAL)
                if (water(level, pos.below().relative(side))) return "ready";
            return "water";
        }
        if (!level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)) {
            return "platform";
        }
        boolean light = false;
        boolean fence = false;
        boolean ready = false;
        // Scans a 7 by 7 box, three blocks tall, for any lantern and any fence.
        for (BlockPos scan : BlockPos.betweenClosed(pos.offset(-3, 0, -3), pos.offset(3, 2, 3))) {
            BlockState state = level.getBlockState(scan);
            light |= state.is(Blocks.LANTERN) || state.is(Blocks.SOUL_LANTERN);
            fence |= state.is(BlockTags.FENCES);
        }
        // a berth needs open 3x3 water three blocks out and a solid walkway next to the table
        for (Direction side : Direction.Plane.HORIZONTAL) {
            // For each side, the quay centre is three blocks out and one below. All nine water
            // blocks around it need air two above, and the landing next to the table must be air
            // over a sturdy top face.
            BlockPos quay = pos.relative(side, 3).below();
            boolean open = true;
            for (BlockPos water : BlockPos.betweenClosed(quay.offset(-1, 0, -1), quay.offset(1, 0, 1))) {
                open &= water(level, water) && level.getBlockState(water.above(2)).isAir();
            }
            BlockPos landing = pos.relative(side);
            open &= level.getBlockState(landing).isAir()
                    && level.getBlockState(landing.below()).isFaceSturdy(
                    level, landing.below(), Direction.UP);
            ready |= open;
        }
        return !light ? "light" : !fence ? "fence" : !ready ? "water" : "ready";
    }
    /**
     * Needs the area loaded and access to every block of an 11 by 6 by 11 box; a single denied
     * block refuses the whole area.
     */
    public static boolean permitted(ServerPlayer player, BlockPos pos) {
        if (!VoyageEnvironment.loaded(player.level(), pos, 5, -2, 3)) return false;
        for (BlockPos scan : BlockPos.betweenClosed(pos.offset(-5, -2, -5), pos.offset(5, 3, 5))) {
            if (!PetService.access(player, scan)) return false;
        }
        return true;
    }
    private NavalPlaces() { }
}
