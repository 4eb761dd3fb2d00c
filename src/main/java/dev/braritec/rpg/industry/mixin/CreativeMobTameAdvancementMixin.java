/*
 * When the tamed animal passes CreativeMobContexts.test, the tame-animal advancement trigger is
 * cancelled before it runs, so taming such an animal grants no advancement progress.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.forging.CreativeMobContexts;

import net.minecraft.advancements.triggers.TameAnimalTrigger;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.animal.Animal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(TameAnimalTrigger.class)
abstract class CreativeMobTameAdvancementMixin {
    @Inject(method = "trigger", at = @At("HEAD"), cancellable = true)
    private void forest$testTame(ServerPlayer player, Animal target,
            CallbackInfo ci) {
        // Cancelling at HEAD skips the whole trigger, so no tame criterion is checked for this
        // player and animal.
        if (CreativeMobContexts.test(target)) ci.cancel();
    }
}
