/*
 * Adds a RaidWoodBreachGoal to every vindicator after its vanilla goals are registered.
 */
package dev.braritec.rpg.mixin;

import dev.braritec.rpg.mobai.RaidWoodBreachGoal;

import net.minecraft.world.entity.monster.illager.Vindicator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Vindicator.class)
abstract class VindicatorRaidBreachMixin {
	@Inject(method = "registerGoals", at = @At("TAIL"))
	private void braritec$registerRaidWoodBreachGoal(CallbackInfo ci) {
		Vindicator self = (Vindicator) (Object) this;
		// Priority 4 slots it among the vanilla goals, where the goal selector prefers lower
		// numbers.
		self.getGoalSelector().addGoal(4, new RaidWoodBreachGoal(self));
	}
}
