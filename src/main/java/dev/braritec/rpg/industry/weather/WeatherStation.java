/*
 * Recognises a weather station from the block a player targets. find checks the cauldron itself,
 * then tries each horizontal neighbour for an amethyst block topped by an upward-facing lightning
 * rod, and returns the first match in Direction.Plane.HORIZONTAL order. reachable runs find again
 * from the stored cauldron, so a station that was broken or rebuilt facing another way stops
 * matching; it then adds range and line-of-sight checks. center gives a point above the cauldron.
 */
package dev.braritec.rpg.industry.weather;

import dev.braritec.rpg.industry.living.LivingTools;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightningRodBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** A cauldron next to an amethyst block that carries an upward-facing
 * lightning rod. The station is recognised purely by this block layout. */
public record WeatherStation(BlockPos cauldron, BlockPos crystal, BlockPos rod) {
    private static boolean use(ServerPlayer p, BlockPos at) {
        return LivingTools.access(p, at, false);
    }

    /**
     * The cauldron, crystal and rod positions must each pass LivingTools.access with false before
     * their block states are read; a neighbour that fails only skips that direction.
     */
    public static WeatherStation find(ServerPlayer p, BlockPos at) {
        if (!use(p, at)) return null;
        BlockState state = p.level().getBlockState(at);
        // Both empty and water-filled cauldrons count.
        if (!state.is(Blocks.CAULDRON) && !state.is(Blocks.WATER_CAULDRON)) return null;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos crystal = at.relative(d);
            BlockPos rod = crystal.above();
            if (!use(p, crystal) || !use(p, rod)) continue;
            if (!p.level().getBlockState(crystal).is(Blocks.AMETHYST_BLOCK)) continue;
            BlockState r = p.level().getBlockState(rod);
            if (r.getBlock() instanceof LightningRodBlock
                && r.getValue(LightningRodBlock.FACING) == Direction.UP) {
                // The cauldron position is copied with immutable so the record's equality, which
                // reachable relies on, does not shift if the caller reuses a mutable position.
                return new WeatherStation(at.immutable(), crystal, rod);
            }
        }
        return null;
    }

    /**
     * The block centre is already 0.5 above the bottom, so the point sits 2.15 above the cauldron
     * block's base.
     */
    public Vec3 center() { return Vec3.atCenterOf(cauldron).add(0, 1.65, 0); }

    public boolean reachable(ServerPlayer p) {
        if (!p.isWithinBlockInteractionRange(cauldron, 0)) return false;
        // Record equality compares all three positions, so this fails if no station remains or if
        // a different direction now matches first.
        if (!equals(find(p, cauldron))) return false;
        BlockHitResult hit = p.level().clip(new ClipContext(
            p.getEyePosition(), Vec3.atCenterOf(cauldron), ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, p));
        // The ray ignores fluids, and either a miss or a hit on the cauldron itself counts as a
        // clear view.
        return hit.getType() == HitResult.Type.MISS || hit.getBlockPos().equals(cauldron);
    }
}
