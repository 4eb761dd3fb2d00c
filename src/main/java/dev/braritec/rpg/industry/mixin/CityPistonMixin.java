/*
 * Guards piston movement at protected boundaries. Before vanilla decides whether a block can be
 * pushed, the move of that block one step in the movement direction is checked with
 * CityProtection.crossing. A refused crossing makes vanilla treat the block as immovable, and an
 * allowed one leaves every vanilla rule in force.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.city.CityProtection;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Stops pistons from pushing blocks across a boundary that
 * {@link CityProtection#crossing} does not allow.
 */
@Mixin(PistonBaseBlock.class)
abstract class CityPistonMixin {
    /**
     * Intercepts the piston-pushability test. Checks the move from {@code p}
     * to its neighbour in the {@code movement} direction and reports the block
     * as not pushable if the crossing is refused. Only runs on server levels.
     */
    @Inject(method = "isPushable", at = @At("HEAD"), cancellable = true)
    private static void forest$boundary(BlockState s, Level l, BlockPos p,
            Direction movement, boolean destroy, Direction piston,
            CallbackInfoReturnable<Boolean> ci) {
        // Example: a block at p pushed east is checked as the move from p to p.east(). Client
        // levels skip the check and keep vanilla's answer.
        if (l instanceof ServerLevel level && !CityProtection.crossing(level, p, p.relative(movement)))
            ci.setReturnValue(false);
    }
}
