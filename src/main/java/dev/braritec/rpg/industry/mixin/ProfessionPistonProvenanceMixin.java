/*
 * Marks blocks that a piston has finished moving as manufactured in the profession world ledger.
 * The normal end of a move in tick and a forced finish through finalTick both call the same
 * marking helper.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.profession.ProfessionWorldLedger;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.piston.PistonMovingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PistonMovingBlockEntity.class)
abstract class ProfessionPistonProvenanceMixin {
    private static void forest$mark(Level level, BlockPos pos) {
        // Skips the client, a position still holding the moving-piston placeholder, and air, so
        // only a settled real block is recorded.
        if (level instanceof ServerLevel server && !level.getBlockState(pos).is(Blocks.MOVING_PISTON) && !level.getBlockState(pos).isAir())
            ProfessionWorldLedger.get(server.getServer()).manufactured(server, pos);
    }

    /**
     * tick is static here, so the level and position arrive as arguments instead of coming from
     * this entity.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private static void forest$finishedMove(Level level, BlockPos pos, BlockState state, PistonMovingBlockEntity moving, CallbackInfo ci) {
        forest$mark(level, pos);
    }

    @Inject(method = "finalTick", at = @At("TAIL"))
    private void forest$forcedFinish(CallbackInfo ci) {
        PistonMovingBlockEntity entity = (PistonMovingBlockEntity) (Object) this;
        // A block entity not attached to a level has nothing to mark.
        if (entity.getLevel() != null) forest$mark(entity.getLevel(), entity.getBlockPos());
    }
}
