/*
 * Hooks the client's block-breaking flow so MixedSlabRuntime can follow which mixed-slab half the
 * local player is mining. Starting a break records the target, and each continue tick asks the
 * runtime whether the aimed half changed. If it did, the break is restarted. Aborting, and any
 * destroy that succeeds, clear the tracked state.
 */
package dev.braritec.rpg.mixedslab.mixin;

import dev.braritec.rpg.mixedslab.MixedSlabRuntime;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MultiPlayerGameMode.class)
abstract class ClientMiningMixin {
    @Shadow @Final private Minecraft minecraft;
    @Shadow public abstract void stopDestroyBlock();
    @Shadow public abstract boolean startDestroyBlock(BlockPos pos, Direction face);

    @Inject(method = "startDestroyBlock", at = @At("HEAD"))
    private void forest$start(BlockPos pos, Direction face, CallbackInfoReturnable<Boolean> ci) {
        MixedSlabRuntime.start(minecraft.player, pos);
    }

    /**
     * Stopping first lets forest$stop clear the old tracking before startDestroyBlock re-enters
     * forest$start and records the new half. The vanilla continue logic is then skipped by
     * returning the restart's result.
     */
    @Inject(method = "continueDestroyBlock", at = @At("HEAD"), cancellable = true)
    private void forest$changeHalf(BlockPos pos, Direction face, CallbackInfoReturnable<Boolean> ci) {
        if (MixedSlabRuntime.changed(minecraft.player, pos)) {
            stopDestroyBlock();
            ci.setReturnValue(startDestroyBlock(pos, face));
        }
    }

    @Inject(method = "stopDestroyBlock", at = @At("RETURN"))
    private void forest$stop(CallbackInfo ci) { MixedSlabRuntime.stop(minecraft.player); }

    @Inject(method = "destroyBlock", at = @At("RETURN"))
    private void forest$finish(BlockPos pos, CallbackInfoReturnable<Boolean> ci) {
        // Only a destroy that returned true ends tracking; a failed destroy leaves the recorded
        // target in place.
        if (ci.getReturnValueZ()) MixedSlabRuntime.stop(minecraft.player);
    }
}
