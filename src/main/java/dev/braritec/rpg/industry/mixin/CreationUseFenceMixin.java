/*
 * Rejects block-targeted item use by a player when either the clicked block or the neighbouring
 * cell on the clicked face is one that CreationPlacement.blocks reports. The player gets a "busy"
 * overlay notice, and the interaction ends as FAIL before vanilla handles it.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.building.community.CreationPlacement;
import dev.braritec.rpg.building.community.CreationRuntime;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerPlayerGameMode.class)
abstract class CreationUseFenceMixin {
    @Inject(method = "useItemOn", at = @At("HEAD"), cancellable = true)
    private void forest$pendingUse(
        final ServerPlayer player,
        final Level world,
        final ItemStack stack,
        final InteractionHand hand,
        final BlockHitResult hit,
        final CallbackInfoReturnable<InteractionResult> cir
    ) {
        // The face-adjacent cell is where a placed block would land, so clicking next to a
        // reserved cell is also refused.
        if (world instanceof ServerLevel level && (
            CreationPlacement.blocks(level, hit.getBlockPos())
            || CreationPlacement.blocks(level, hit.getBlockPos().relative(hit.getDirection()))
        )) {
            // The notice is sent before the result is set, and it goes out on every refused
            // attempt.
            player.sendOverlayMessage(CreationRuntime.text("status.busy"));
            cir.setReturnValue(InteractionResult.FAIL);
        }
    }
}
