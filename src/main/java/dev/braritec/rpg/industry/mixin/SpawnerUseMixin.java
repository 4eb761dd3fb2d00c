/*
 * Lets SpawnerControls.use claim block interactions before vanilla handles them, on both the
 * held-item path and the empty-hand path. A non-null result replaces vanilla handling. Null leaves
 * the normal interaction running.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.SpawnerControls;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockBehaviour.class)
abstract class SpawnerUseMixin {
    /**
     * Runs for every block, so SpawnerControls.use must return null for positions it does not own,
     * or ordinary block use would be cancelled.
     */
    @Inject(method = "useItemOn", at = @At("HEAD"), cancellable = true)
    private void forest$fuel(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                             InteractionHand hand, BlockHitResult hit, CallbackInfoReturnable<InteractionResult> ci) {
        var result = SpawnerControls.use(level, pos, player, stack);
        if (result != null) {
            ci.setReturnValue(result);
        }
    }

    @Inject(method = "useWithoutItem", at = @At("HEAD"), cancellable = true)
    private void forest$status(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit,
                               CallbackInfoReturnable<InteractionResult> ci) {
        // The empty-hand path has no stack of its own. Passing ItemStack.EMPTY lets the same
        // method serve both entry points.
        var result = SpawnerControls.use(level, pos, player, ItemStack.EMPTY);
        if (result != null) {
            ci.setReturnValue(result);
        }
    }
}
