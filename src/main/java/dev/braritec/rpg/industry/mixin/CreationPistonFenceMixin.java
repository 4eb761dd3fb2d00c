/*
 * Stops pistons from moving blocks into or out of cells that CreationPlacement.blocks reports on a
 * server level. isPushable is checked per block against both its current cell and the cell it
 * would move into. moveBlocks is checked against the piston's own position and the cell in front
 * of it, so the whole move is refused before any block shifts.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.building.community.CreationPlacement;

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

@Mixin(PistonBaseBlock.class)
abstract class CreationPistonFenceMixin {
    @Inject(
            method = "isPushable",
            at = @At("HEAD"),
            cancellable = true
    )
    private static void forest$receiptCells(
            BlockState state,
            Level world,
            BlockPos pos,
            Direction move,
            boolean destroy,
            Direction piston,
            CallbackInfoReturnable<Boolean> cir
    ) {
        // For a block at (5,64,5) moving east, both (5,64,5) and (6,64,5) are tested.
        if (world instanceof ServerLevel level && (
                CreationPlacement.blocks(level, pos)
                        || CreationPlacement.blocks(level, pos.relative(move))
        )) {
            // false marks the block as immovable, so the piston treats the push as blocked.
            cir.setReturnValue(false);
        }
    }

    @Inject(
            method = "moveBlocks",
            at = @At("HEAD"),
            cancellable = true
    )
    private void forest$receiptHead(
            Level world,
            BlockPos pos,
            Direction direction,
            boolean extend,
            CallbackInfoReturnable<Boolean> cir
    ) {
        // pos is the piston base, and pos.relative(direction) is where its head goes, or the first
        // block it would push.
        if (world instanceof ServerLevel level && (
                CreationPlacement.blocks(level, pos)
                        || CreationPlacement.blocks(level, pos.relative(direction))
        )) {
            // Returning false at HEAD stops the move before any block is changed.
            cir.setReturnValue(false);
        }
    }
}
