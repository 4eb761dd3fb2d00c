/*
 * Adds a MoobloomVisitGoal at priority 3 to every bee as soon as it is constructed, so freshly
 * spawned and loaded bees both carry it.
 */
package dev.braritec.rpg.creature.mixin;

import dev.braritec.rpg.creature.bestiary.MoobloomVisitGoal;

import net.minecraft.world.entity.animal.bee.Bee;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Bee.class)
abstract class MoobloomBeeMixin {
    @Inject(method = "<init>", at = @At("TAIL"))
    private void forest$bloomVisit(CallbackInfo ci) {
        Bee bee = (Bee) (Object) this;
        bee.getGoalSelector().addGoal(3, new MoobloomVisitGoal(bee));
    }
}
