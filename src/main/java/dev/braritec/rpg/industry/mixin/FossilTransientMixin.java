/*
 * Keeps fossil projection and art display entities out of saved data. Any entity tagged
 * forest_fossil_projection or forest_art_display answers false from shouldBeSaved before the
 * vanilla checks run, and untagged entities get the normal result.
 */
package dev.braritec.rpg.industry.mixin;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
abstract class FossilTransientMixin {
    @Inject(method = "shouldBeSaved", at = @At("HEAD"), cancellable = true)
    private void forest$transient(CallbackInfoReturnable<Boolean> ci) {
        if (((Entity) (Object) this).entityTags().contains("forest_fossil_projection")
                || ((Entity) (Object) this).entityTags().contains("forest_art_display")) ci.setReturnValue(false);
    }
}
