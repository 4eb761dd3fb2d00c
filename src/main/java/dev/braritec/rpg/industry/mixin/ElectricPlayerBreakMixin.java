/*
 * Stops a player from breaking an ElectricBlock in an enforced level unless its block entity says
 * it is removable. The overlay tells the player whether a transfer is in progress or authority is
 * unavailable.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.electric.ElectricBlock;
import dev.braritec.rpg.industry.electric.ElectricBlockEntity;
import dev.braritec.rpg.industry.electric.ElectricMenu;
import dev.braritec.rpg.industry.electric.ElectricService;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerPlayerGameMode.class)
abstract class ElectricPlayerBreakMixin {
    /**
     * Shadow of the game mode's own player, used to get the level and to send the message.
     */
    @Shadow
    @Final
    protected ServerPlayer player;

    @Inject(method = "destroyBlock", at = @At("HEAD"), cancellable = true)
    private void forest$holdUnavailableStore(BlockPos pos, CallbackInfoReturnable<Boolean> ci) {
        ServerLevel level = player.level();
        // Unenforced levels and any other block fall through to vanilla destroyBlock.
        if (!ElectricService.enforced(level) || !(level.getBlockState(pos).getBlock() instanceof ElectricBlock)) {
            return;
        }
        // A missing block entity, or one that is not an ElectricBlockEntity, also blocks the
        // break.
        if (!(level.getBlockEntity(pos) instanceof ElectricBlockEntity be) || !be.removable()) {
            // A missing entity, or one that is not transferring, gets authority_unavailable.
            player.sendOverlayMessage(ElectricMenu.text(level.getBlockEntity(pos) instanceof ElectricBlockEntity device
                    && device.transferring() ? "colony_transfer" : "authority_unavailable"));
            // Returning false at HEAD skips vanilla entirely and reports that no block was
            // destroyed.
            ci.setReturnValue(false);
        }
    }
}
