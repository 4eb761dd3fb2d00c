/*
 * Gates the three SignalGetter redstone queries. Before getSignal, getDirectSignal or
 * getControlInputSignal computes anything, RedstoneProtectionService.allowsSignal is asked about
 * the queried position and direction, and a refusal makes the query report 0, as if no power were
 * present. Because the mixin targets the interface, the gate applies to every implementation that
 * does not override these default methods.
 */
package dev.braritec.rpg.mixin;

import dev.braritec.rpg.territory.RedstoneProtectionService;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.SignalGetter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SignalGetter.class)
interface SignalGetterMixin {

    @Inject(method = "getSignal", at = @At("HEAD"), cancellable = true)
    private void braritecRpg$protectWeakSignal(
            BlockPos source,
            Direction direction,
            CallbackInfoReturnable<Integer> cir
    ) {
        // Passes the SignalGetter itself, so the service judges the signal against the world being
        // queried; an allowed signal falls through to the vanilla computation.
        if (!RedstoneProtectionService.allowsSignal((SignalGetter) this, source, direction)) {
            cir.setReturnValue(0);
        }
    }

    @Inject(method = "getDirectSignal", at = @At("HEAD"), cancellable = true)
    private void braritecRpg$protectDirectSignal(
            BlockPos source,
            Direction direction,
            CallbackInfoReturnable<Integer> cir
    ) {
        if (!RedstoneProtectionService.allowsSignal((SignalGetter) this, source, direction)) {
            cir.setReturnValue(0);
        }
    }

    @Inject(method = "getControlInputSignal", at = @At("HEAD"), cancellable = true)
    private void braritecRpg$protectControlSignal(
            BlockPos source,
            Direction direction,
            boolean diodesOnly,
            CallbackInfoReturnable<Integer> cir
    ) {
        // diodesOnly is not passed to the service, so the same rule applies whether or not the
        // query is limited to diodes.
        if (!RedstoneProtectionService.allowsSignal((SignalGetter) this, source, direction)) {
            cir.setReturnValue(0);
        }
    }
}
