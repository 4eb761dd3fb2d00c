/*
 * Runs the fossil projection step and then the art exhibition step at the end of every Display
 * entity tick. Both handlers receive every display of any kind, because the mixin applies no
 * filter of its own.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.archaeology.FossilProjection;
import dev.braritec.rpg.industry.art.ArtExhibition;

import net.minecraft.world.entity.Display;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Display.class)
abstract class FossilProjectionMixin {
    @Inject(method = "tick", at = @At("TAIL"))
    private void forest$animate(CallbackInfo ci) {
        FossilProjection.tick((Display) (Object) this);
        ArtExhibition.tick((Display) (Object) this);
    }
}
