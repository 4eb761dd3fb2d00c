/*
 * Both enderman block goals, the one that takes blocks and the one that places them, report that
 * they cannot start while the enderman is in a city level, so endermen never move blocks there.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.city.CityProtection;

import net.minecraft.world.entity.monster.Enderman;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = {
        "net.minecraft.world.entity.monster.Enderman$EndermanTakeBlockGoal",
        "net.minecraft.world.entity.monster.Enderman$EndermanLeaveBlockGoal"
}, remap = false)
abstract class CityEndermanGriefMixin {
    @Shadow(remap = false) @Final private Enderman enderman;
    @Inject(method = "canUse", at = @At("HEAD"), cancellable = true, remap = false)
    private void forest$preserveCity(CallbackInfoReturnable<Boolean> ci) {
        // Returning false from canUse at HEAD stops the goal from starting; in other levels the
        // original check runs unchanged.
        if (CityProtection.city(enderman.level())) ci.setReturnValue(false);
    }
}
