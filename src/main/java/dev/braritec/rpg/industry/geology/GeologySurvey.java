/*
 * Sorts underground blocks into Findings, each a kind from 0 to 3 with a single bit of 1, 2 or 4,
 * matching the Site kinds and Mark bits that GeologyState keeps. find first checks that the
 * position is underground, then tests dripstone-cave and lush-cave blocks by biome, then geode
 * blocks confirmed by counting nearby blocks, then plain stone layers by height. feature only
 * checks whether the block type is one that find looks at, with no biome, depth or neighbour
 * checks. condition checks a player's footing and surroundings for a given kind and returns a
 * short reason key, or an empty string when nothing blocks the survey.
 */
package dev.braritec.rpg.industry.geology;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CaveVines;
import net.minecraft.world.level.block.PointedDripstoneBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Shared classification of underground blocks into geology findings. */
public final class GeologySurvey {
    public record Finding(int kind, int bit) {}

    public static boolean underground(ServerLevel level, BlockPos pos) {
        // Requires the overworld, a loaded chunk, a depth at least 8 below sea level and no sky
        // visible above; with sea level 63 that means y 55 or lower.
        return level.dimension().equals(Level.OVERWORLD)
                && level.hasChunkAt(pos) && pos.getY() <= level.getSeaLevel() - 8 && !level.canSeeSky(pos.above());
    }

    public static boolean feature(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.is(Blocks.POINTED_DRIPSTONE) || state.is(Blocks.DRIPSTONE_BLOCK) || state.is(Blocks.CLAY)
                || state.is(Blocks.HANGING_ROOTS) || state.is(Blocks.ROOTED_DIRT)
                || state.is(Blocks.CAVE_VINES) || state.is(Blocks.CAVE_VINES_PLANT)
                || state.is(Blocks.SMOOTH_BASALT) || state.is(Blocks.CALCITE) || state.is(Blocks.BUDDING_AMETHYST)
                || state.is(Blocks.STONE) || state.is(Blocks.DEEPSLATE) || state.is(Blocks.GRANITE)
                || state.is(Blocks.DIORITE) || state.is(Blocks.ANDESITE);
    }

    /**
     * The first match wins, so the order of the checks decides the finding for blocks that could
     * match more than one.
     */
    public static Finding find(ServerLevel level, BlockPos pos) {
        if (!underground(level, pos)) return null;
        BlockState state = level.getBlockState(pos);
        if (level.getBiome(pos).is(Identifier.withDefaultNamespace("dripstone_caves"))) {
            if (state.is(Blocks.POINTED_DRIPSTONE))
                return new Finding(0, state.getValue(PointedDripstoneBlock.TIP_DIRECTION) == Direction.DOWN ? 1 : 2);
            // A dripstone block counts only when a water source block sits directly above it.
            if (state.is(Blocks.DRIPSTONE_BLOCK) && level.hasChunkAt(pos.above())
                    && level.getFluidState(pos.above()).is(FluidTags.WATER) && level.getFluidState(pos.above()).isSource())
                return new Finding(0, 4);
        }
        if (level.getBiome(pos).is(Identifier.withDefaultNamespace("lush_caves"))) {
            if (state.is(Blocks.CLAY) && waterNear(level, pos)) return new Finding(1, 1);
            if (state.is(Blocks.HANGING_ROOTS) || state.is(Blocks.ROOTED_DIRT)) return new Finding(1, 2);
            if ((state.is(Blocks.CAVE_VINES) || state.is(Blocks.CAVE_VINES_PLANT)) && state.getValue(CaveVines.BERRIES))
                return new Finding(1, 4);
        }
        if ((state.is(Blocks.SMOOTH_BASALT) || state.is(Blocks.CALCITE) || state.is(Blocks.BUDDING_AMETHYST)) && geode(level, pos))
            return new Finding(2, state.is(Blocks.SMOOTH_BASALT) ? 1 : state.is(Blocks.CALCITE) ? 2 : 4);
        // Stone counts at y 0 or higher and deepslate at y -12 or lower, so deepslate between -11
        // and -1 gives no finding; granite, diorite and andesite count at any depth.
        if (state.is(Blocks.STONE) && pos.getY() >= 0) return new Finding(3, 1);
        if (state.is(Blocks.DEEPSLATE) && pos.getY() <= -12) return new Finding(3, 2);
        if (state.is(Blocks.GRANITE) || state.is(Blocks.DIORITE) || state.is(Blocks.ANDESITE)) return new Finding(3, 4);
        return null;
    }

    /**
     * Scans a 7×3×7 box around the position and skips positions in unloaded chunks.
     */
    private static boolean waterNear(ServerLevel level, BlockPos pos) {
        for (BlockPos at : BlockPos.betweenClosed(pos.offset(-3, -1, -3), pos.offset(3, 1, 3)))
            if (level.hasChunkAt(at) && level.getFluidState(at).is(FluidTags.WATER)) return true;
        return false;
    }

    private static boolean geode(ServerLevel level, BlockPos pos) {
        int basalt = 0, calcite = 0, amethyst = 0, budding = 0;
        // The whole 13×13×13 box must be loaded before the scan runs; otherwise the block does not
        // count as part of a geode.
        if (!level.hasChunksAt(pos.offset(-6, -6, -6), pos.offset(6, 6, 6))) return false;
        for (BlockPos at : BlockPos.betweenClosed(pos.offset(-6, -6, -6), pos.offset(6, 6, 6))) {
            BlockState state = level.getBlockState(at);
            if (state.is(Blocks.SMOOTH_BASALT)) basalt++;
            else if (state.is(Blocks.CALCITE)) calcite++;
            else if (state.is(Blocks.AMETHYST_BLOCK) || state.is(Blocks.BUDDING_AMETHYST)) { amethyst++; if (state.is(Blocks.BUDDING_AMETHYST)) budding++; }
            // Stops as soon as there are at least four each of basalt, calcite and amethyst, with
            // at least one budding block among the amethyst, since budding blocks are counted in
            // both tallies.
            if (basalt >= 4 && calcite >= 4 && amethyst >= 4 && budding > 0) return true;
        }
        return false;
    }

    public static String condition(ServerPlayer player, int kind) {
        ServerLevel level = player.level();
        BlockPos foot = BlockPos.containing(player.getX(), player.getY() - 0.2D, player.getZ());
        // Every kind needs the player standing unmounted on a block whose top face is sturdy,
        // sampled 0.2 below the feet, with no fluid at the player's position.
        if (!player.onGround() || player.isPassenger() || !level.hasChunkAt(foot)
                || !level.getBlockState(foot).isFaceSturdy(level, foot, Direction.UP)
                || !level.getFluidState(player.blockPosition()).isEmpty() || player.isInWater() || player.isInLava())
            return "firm_ground";
        // For kind 0, checks the six blocks above the head: an unloaded one returns "loaded" and a
        // downward-pointing dripstone returns "drip_danger".
        if (kind == 0) for (int n = 1; n <= 6; n++) {
            BlockPos p = player.blockPosition().above(n);
            if (!level.hasChunkAt(p)) return "loaded";
            BlockState s = level.getBlockState(p);
            if (s.is(Blocks.POINTED_DRIPSTONE) && s.getValue(PointedDripstoneBlock.TIP_DIRECTION) == Direction.DOWN) return "drip_danger";
        }
        if (kind == 1 && (level.getBlockState(foot).is(Blocks.BIG_DRIPLEAF) || level.getBlockState(foot).is(Blocks.BIG_DRIPLEAF_STEM))) return "bank";
        // A squared horizontal speed above 0.0025 means moving faster than 0.05 blocks per tick.
        if (kind == 2 && (player.isSprinting() || player.getDeltaMovement().horizontalDistanceSqr() > 0.0025D)) return "quiet";
        return "";
    }

    private GeologySurvey() {}
}
