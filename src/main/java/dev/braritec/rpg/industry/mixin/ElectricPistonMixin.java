/*
 * Routes piston signal checks and piston movement on server levels through the electric layer.
 * getNeighborSignal is filtered by ElectricTerritories.query. In enforced levels, triggerEvent is
 * charged through ElectricService.action at the configured piston cost.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.industry.electric.ElectricService;
import dev.braritec.rpg.industry.electric.ElectricTerritories;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.SignalGetter;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(PistonBaseBlock.class)
abstract class ElectricPistonMixin {
    @WrapMethod(method = "getNeighborSignal")
    private boolean forest$ownedQuasi(SignalGetter world, BlockPos pos, Direction direction, Operation<Boolean> original) {
        // The vanilla boolean becomes 1 or 0 and is passed to query with the piston position as
        // both positions; only a positive result counts as powered.
        return world instanceof ServerLevel level
                ? ElectricTerritories.query(level, pos, pos, () -> original.call(world, pos, direction) ? 1 : 0) > 0
                : original.call(world, pos, direction);
    }

    @WrapMethod(method = "triggerEvent")
    private boolean forest$pistonEnergy(BlockState state, Level world, BlockPos pos, int type, int data, Operation<Boolean> original) {
        // Client levels and unenforced levels move pistons without charge.
        if (!(world instanceof ServerLevel level) || !ElectricService.enforced(level)) {
            return original.call(state, world, pos, type, data);
        }
        return ElectricService.action(level, pos, ElectricService.config().pistonAction(), () -> {
            BlockState before = level.getBlockState(pos);
            // The state is captured first so that success means vanilla returned true and the
            // block at pos actually changed; an event that leaves it as it was counts as not
            // completed.
            return original.call(state, world, pos, type, data) && !before.equals(level.getBlockState(pos));
        });
    }
}
