/*
 * Widens the eyes-in-water test so a player whose eye block holds a door can still count as
 * underwater. countsAsEyesInWater reads the door's facing and the water or dry-air state of the
 * four horizontal neighbours. It then passes these plain values to shouldCountDoorAsSubmerged,
 * which makes the decision without touching the level.
 */
package dev.braritec.rpg.survival;

import dev.braritec.rpg.compat.VanillaCompatibilityFix;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;

/** Counts a player's eyes as in water when a door at eye level is surrounded by water. */
@VanillaCompatibilityFix(id = "VANILLA_DOOR_UNDERWATER_AIR_POCKET")
public final class UnderwaterDoorBreathingFix {
    private UnderwaterDoorBreathingFix() {
    }

    public static boolean countsAsEyesInWater(LivingEntity entity, TagKey<Fluid> queriedFluid,
            boolean vanillaEyeInFluid) {
        // A true vanilla result is never overridden; this method can only turn false into true.
        if (vanillaEyeInFluid) {
            return true;
        }
        // Only players asking about water get the door check.
        if (!(entity instanceof Player) || !FluidTags.WATER.equals(queriedFluid)) {
            return false;
        }
        Level level = entity.level();
        BlockPos eyePosition = BlockPos.containing(entity.getX(), entity.getEyeY(), entity.getZ());
        BlockState eyeState = level.getBlockState(eyePosition);
        if (!(eyeState.getBlock() instanceof DoorBlock)) {
            return false;
        }
        // Front and behind follow the door's FACING property; the door's OPEN state is never
        // consulted.
        Direction facing = eyeState.getValue(DoorBlock.FACING);
        boolean waterInFront = isWater(level, eyePosition.relative(facing));
        boolean waterBehind = isWater(level, eyePosition.relative(facing.getOpposite()));
        int horizontalWaterNeighbours = 0;
        int horizontalDryAirNeighbours = 0;
        // Each neighbour counts as water, dry air, or neither (solid blocks, other fluids,
        // unloaded positions); only the first two are tallied.
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos neighbour = eyePosition.relative(direction);
            if (isWater(level, neighbour)) {
                horizontalWaterNeighbours++;
            } else if (isDryAir(level, neighbour)) {
                horizontalDryAirNeighbours++;
            }
        }
        // The first three flags are known to be true here, since the earlier returns already
        // filtered out non-players, non-water queries and non-door blocks.
        return shouldCountDoorAsSubmerged(true, true, true, waterInFront, waterBehind, horizontalWaterNeighbours,
                horizontalDryAirNeighbours);
    }

    /** Water on both door faces, three or more wet sides, or wet sides with no dry air counts as submerged. */
    public static boolean shouldCountDoorAsSubmerged(boolean isPlayer, boolean waterQuery, boolean doorAtEyes,
            boolean waterInFront, boolean waterBehind, int horizontalWaterNeighbours,
            int horizontalDryAirNeighbours) {
        if (!isPlayer || !waterQuery || !doorAtEyes) {
            return false;
        }
        // Example: a door with water on both faces counts as submerged. Water on one side, solid
        // blocks on two and air on the fourth gives 1 wet and 1 dry, so it does not.
        return (waterInFront && waterBehind)
                || horizontalWaterNeighbours >= 3
                || (horizontalWaterNeighbours >= 1 && horizontalDryAirNeighbours == 0);
    }

    /**
     * An unloaded position is never water, and isDryAir treats it the same way, so it falls in
     * neither tally.
     */
    private static boolean isWater(Level level, BlockPos position) {
        return level.isLoaded(position) && level.getFluidState(position).is(FluidTags.WATER);
    }

    private static boolean isDryAir(Level level, BlockPos position) {
        return level.isLoaded(position) && level.getBlockState(position).isAir();
    }
}
