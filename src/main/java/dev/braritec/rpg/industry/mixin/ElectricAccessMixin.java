/*
 * Lets ElectricService gate neighbour-driven updates of doors, trapdoors and fence gates. On a
 * server level where enforcement is on, the vanilla neighborChanged is handed to
 * ElectricGates.access as a deferred action, which decides whether it runs. Otherwise the vanilla
 * update runs directly.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.industry.electric.ElectricGates;
import dev.braritec.rpg.industry.electric.ElectricService;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.redstone.Orientation;

import org.spongepowered.asm.mixin.Mixin;

@Mixin({DoorBlock.class, TrapDoorBlock.class, FenceGateBlock.class})
abstract class ElectricAccessMixin {
    @WrapMethod(method = "neighborChanged")
    private void forest$paidAccess(BlockState state, Level world, BlockPos pos, Block source,
            Orientation orientation, boolean moved, Operation<Void> original) {
        // The lambda captures the original arguments, so any deferred update applies to the same
        // state, position and source seen here.
        if (world instanceof ServerLevel level && ElectricService.enforced(level))
            ElectricGates.access(level, pos,
                () -> original.call(state, world, pos, source, orientation, moved));
        else original.call(state, world, pos, source, orientation, moved);
    }
}
