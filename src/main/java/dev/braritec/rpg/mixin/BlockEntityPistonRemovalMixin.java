/*
 * Cancels the base BlockEntity removal side effects whenever
 * BlockEntityPistonMoveService.suppressRemovalEffects returns true for this block entity and
 * position. Subclasses that override preRemoveSideEffects need their own hook, as furnaces have.
 */
package dev.braritec.rpg.mixin;

import dev.braritec.rpg.piston.BlockEntityPistonMoveService;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BlockEntity.class)
abstract class BlockEntityPistonRemovalMixin {
    @Inject(method = "preRemoveSideEffects", at = @At("HEAD"), cancellable = true)
    private void braritecRpg$suppressCapturedRemoval(BlockPos pos, BlockState state, CallbackInfo callback) {
        // A cancel at the head skips the entire vanilla method body for this call.
        if (BlockEntityPistonMoveService.suppressRemovalEffects((BlockEntity) (Object) this, pos)) {
            callback.cancel();
        }
    }
}
