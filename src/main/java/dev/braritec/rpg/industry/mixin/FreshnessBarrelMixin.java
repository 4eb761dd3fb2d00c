/*
 * Tells the freshness runtime whenever a barrel block entity is marked changed. The hook sits on
 * the base BlockEntity.setChanged, so it fires for every block entity after the vanilla work
 * finishes and narrows to barrels with an instanceof check.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.nutrition.FreshnessRuntime;

import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BlockEntity.class)
abstract class FreshnessBarrelMixin {
    @Inject(method = "setChanged()V", at = @At("TAIL"))
    private void forest$foodChanged(CallbackInfo ci) {
        if ((Object) this instanceof BarrelBlockEntity barrel)
            FreshnessRuntime.changed(barrel);
    }
}
