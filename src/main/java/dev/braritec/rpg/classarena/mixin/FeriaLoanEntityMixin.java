/*
 * Hooks ServerLevel's per-entity tick so AdventureGames can retire a lent mob. When it does, this
 * tick is cancelled.
 */
package dev.braritec.rpg.classarena.mixin;

import dev.braritec.rpg.classarena.AdventureGames;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Every 20 ticks, retires an entity that is an abandoned borrowed mob. */
@Mixin(ServerLevel.class)
abstract class FeriaLoanEntityMixin {
    @Inject(method = "tickNonPassenger", at = @At("HEAD"), cancellable = true)
    private void forest$retireAbandonedLoan(Entity entity, CallbackInfo ci) {
        // The modulo limits the check to tick counts 0, 20, 40 and so on. Cancelling skips
        // vanilla's tick for the retired entity.
        if (entity.tickCount % 20 == 0 && AdventureGames.retireLivingLoan(entity)) ci.cancel();
    }
}
