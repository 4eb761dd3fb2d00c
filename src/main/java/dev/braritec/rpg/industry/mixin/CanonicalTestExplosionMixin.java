/*
 * Stops explosions caused by entities that CreativeMobContexts.test flags from destroying blocks,
 * by returning an empty exploded-position list. Only the block list is replaced here.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.forging.CreativeMobContexts;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ServerExplosion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerExplosion.class)
abstract class CanonicalTestExplosionMixin {
    @Inject(method = "calculateExplodedPositions", at = @At("HEAD"), cancellable = true)
    private void forest$noUnbudgetedTestSiege(
        CallbackInfoReturnable<List<BlockPos>> ci
    ) {
        ServerExplosion explosion = (ServerExplosion) (Object) this;
        // Either source is enough. For example, a projectile whose indirect source is a flagged
        // mob breaks nothing, even if the projectile itself is unflagged.
        if (
            CreativeMobContexts.test(explosion.getDirectSourceEntity())
                || CreativeMobContexts.test(explosion.getIndirectSourceEntity())
        ) ci.setReturnValue(List.of());
    }
}
