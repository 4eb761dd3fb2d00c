/*
 * Stops furnace-type block entities from running their removal side effects when
 * BlockEntityPistonMoveService asks for that. AbstractFurnaceBlockEntity has its own
 * preRemoveSideEffects, so cancelling at the head of the base BlockEntity method alone would not
 * skip the furnace's override.
 */
package dev.braritec.rpg.mixin;

import dev.braritec.rpg.piston.BlockEntityPistonMoveService;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractFurnaceBlockEntity.class)
abstract class AbstractFurnacePistonRemovalMixin {
    @Inject(method = "preRemoveSideEffects", at = @At("HEAD"), cancellable = true)
    private void braritecRpg$suppressCapturedFurnaceRemoval(BlockPos pos, BlockState state, CallbackInfo callback) {
        // When the service returns true, the cancel skips the whole method body. Otherwise the
        // vanilla removal runs unchanged.
        if (BlockEntityPistonMoveService.suppressRemovalEffects((BlockEntity) (Object) this, pos)) {
            callback.cancel();
        }
    }
}
