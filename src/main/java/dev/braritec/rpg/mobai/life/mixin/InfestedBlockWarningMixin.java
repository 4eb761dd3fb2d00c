/*
 * Replaces the infested block's own silverfish spawn with the emergence routine, passing it the
 * world, the position and the host block's default state.
 */
package dev.braritec.rpg.mobai.life.mixin;

import dev.braritec.rpg.mobai.life.InfestationEmergence;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.InfestedBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(InfestedBlock.class)
abstract class InfestedBlockWarningMixin {
    @Inject(method = "spawnInfestation", at = @At("HEAD"), cancellable = true)
    private void forest$warnBeforeEmerging(ServerLevel world, BlockPos pos,
                                           CallbackInfo ci) {
        InfestationEmergence.spawn(world, pos,
                ((InfestedBlock) (Object) this).getHostBlock().defaultBlockState());
        // Cancelling means the vanilla spawn never runs, so InfestationEmergence alone decides
        // what emerges and when.
        ci.cancel();
    }
}
