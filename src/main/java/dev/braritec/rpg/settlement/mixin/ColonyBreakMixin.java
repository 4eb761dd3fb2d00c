/*
 * Wraps player block breaking on the server. It refuses breaks at positions ColonyCommit blocks
 * and reports each successful manual break to ColonyRuntime.
 */
package dev.braritec.rpg.settlement.mixin;

import dev.braritec.rpg.settlement.colony.ColonyCommit;
import dev.braritec.rpg.settlement.colony.ColonyRuntime;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerPlayerGameMode.class)
abstract class ColonyBreakMixin {
    /**
     * The game-mode object's own player, who is doing the breaking.
     */
    @Shadow
    protected ServerPlayer player;

    @Inject(method = "destroyBlock", at = @At("HEAD"), cancellable = true)
    private void fenceReceipt(BlockPos pos, CallbackInfoReturnable<Boolean> ci) {
        // Returning false at HEAD means the block stays in place and the RETURN hook below does
        // not run.
        if (ColonyCommit.blocks(player.level(), pos)) ci.setReturnValue(false);
    }

    @Inject(method = "destroyBlock", at = @At("RETURN"))
    private void privateEdit(BlockPos pos, CallbackInfoReturnable<Boolean> ci) {
        // Only breaks that vanilla reports as successful reach ColonyRuntime, so failed or
        // creative-denied attempts are not recorded.
        if (ci.getReturnValue()) ColonyRuntime.manualBlock(player, pos);
    }
}
