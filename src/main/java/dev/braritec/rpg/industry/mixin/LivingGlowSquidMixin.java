/*
 * Calls `LivingAmbient.squid` at the end of every glow squid `aiStep`.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.living.LivingAmbient;

import net.minecraft.world.entity.animal.squid.GlowSquid;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GlowSquid.class)
abstract class LivingGlowSquidMixin {
    /**
     * TAIL runs after the vanilla AI step for that tick.
     */
    @Inject(method = "aiStep", at = @At("TAIL"))
    private void forest$school(CallbackInfo callback) {
        LivingAmbient.squid((GlowSquid) (Object) this);
    }
}
