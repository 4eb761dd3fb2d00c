/*
 * Mirrors the client tracking on the server and guards the actual removal. Start and abort actions
 * from the player's break packets begin or clear tracking in MixedSlabRuntime. Before destroyBlock
 * proceeds, the runtime must allow the break for the current world state. Inside destroyBlock, the
 * state the method reads is swapped for the one the runtime chooses. A successful destroy then
 * clears tracking.
 */
package dev.braritec.rpg.mixedslab.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import dev.braritec.rpg.mixedslab.MixedSlabRuntime;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerPlayerGameMode.class)
abstract class ServerMiningMixin {
    @Shadow @Final protected ServerPlayer player;

    @Inject(method = "handleBlockBreakAction", at = @At("HEAD"))
    private void forest$start(BlockPos pos, ServerboundPlayerActionPacket.Action action,
                              Direction face, int maxY, int sequence, CallbackInfo ci) {
        // Only these two actions touch tracking; other actions, such as a finished-break packet,
        // leave it for destroyBlock to settle.
        if (action == ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK) MixedSlabRuntime.start(player, pos);
        else if (action == ServerboundPlayerActionPacket.Action.ABORT_DESTROY_BLOCK) MixedSlabRuntime.stop(player);
    }

    @Inject(method = "destroyBlock", at = @At("HEAD"), cancellable = true)
    private void forest$validate(BlockPos pos, CallbackInfoReturnable<Boolean> ci) {
        // A refusal returns false at HEAD, before any vanilla removal code runs, so nothing at pos
        // is changed.
        if (!MixedSlabRuntime.miningAllowed(player, pos, player.level().getBlockState(pos))) ci.setReturnValue(false);
    }

    /**
     * Only the first getBlockState call in destroyBlock is changed (ordinal 0). From there on, the
     * method works with MixedSlabRuntime's state for this player and position instead of the raw
     * mixed slab.
     */
    @ModifyExpressionValue(method = "destroyBlock",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerLevel;getBlockState(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/state/BlockState;", ordinal = 0))
    private BlockState forest$material(BlockState state, BlockPos pos) {
        return MixedSlabRuntime.miningState(state, player, pos);
    }

    @Inject(method = "destroyBlock", at = @At("RETURN"))
    private void forest$finish(BlockPos pos, CallbackInfoReturnable<Boolean> ci) {
        if (ci.getReturnValueZ()) MixedSlabRuntime.stop(player);
    }
}
