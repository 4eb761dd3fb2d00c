/*
 * At the end of every display entity tick on the server, discards displays tagged
 * forest_ship_visual whose vehicle no longer counts as a ship root.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.naval.ShipService;

import net.minecraft.world.entity.Display;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Display.class) abstract class ShipVisualMixin {
    @Inject(method = "tick", at = @At("TAIL")) private void forest$orphanHull(CallbackInfo ci) {
        Display entity = (Display) (Object) this;
        // Client-side displays are skipped. getVehicle returns null for an unmounted display, and
        // that null is passed to ShipService.root as it is.
        if (!entity.level().isClientSide() && entity.entityTags().contains("forest_ship_visual") && !ShipService.root(entity.getVehicle())) entity.discard();
    }
}
