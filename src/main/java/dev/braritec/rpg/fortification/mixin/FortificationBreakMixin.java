/*
 * Before a server player's block break goes ahead, this checks every member position of a
 * structure containing an arcane gate. If the build check fails for any one of those positions, it
 * cancels the break and reports false.
 */
package dev.braritec.rpg.fortification.mixin;

import dev.braritec.rpg.fortification.ArcaneGateBlock;
import dev.braritec.rpg.fortification.FortificationHooks;
import dev.braritec.rpg.fortification.FortificationStructure;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerPlayerGameMode.class)
abstract class FortificationBreakMixin {

    /**
     * Shadowed player of the game mode being mixed into. It supplies the level the block is read
     * from and is the subject of every build check.
     */
    @Shadow
    @Final
    protected ServerPlayer player;

    /**
     * Verifica as permissoes de todos os membros da estrutura antes de quebrar um portao arcano.
     */
    @Inject(method = "destroyBlock", at = @At("HEAD"), cancellable = true)
    private void forest$allMembers(BlockPos pos, CallbackInfoReturnable<Boolean> ci) {
        // Runs at the head of destroyBlock, so the state read here is the block still in the
        // world, before any removal.
        BlockState state = this.player.level().getBlockState(pos);
        if (state.getBlock() instanceof ArcaneGateBlock) {
            // Members come from the structure built around the targeted position. Breaking one
            // gate block is refused unless the player passes the check at every member, not just
            // at the clicked block.
            for (BlockPos p : FortificationStructure.of(pos, state).members()) {
                if (!FortificationHooks.get().build(this.player, p)) {
                    // Setting the return value cancels the original method, and returning at once
                    // skips the remaining members after the first failure.
                    ci.setReturnValue(false);
                    return;
                }
            }
        }
    }
}
