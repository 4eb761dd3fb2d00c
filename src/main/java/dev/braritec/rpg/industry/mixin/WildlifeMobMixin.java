/*
 * Gives every mob its own WildlifeData record and, on the first server AI step, adds a
 * WildlifeGoal to animals that WildlifeEnvironment assigns a kind. After each tick it hands the
 * mob to WildlifeTracks. The installed flag in that record makes the goal setup run once per mob
 * instance.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.wildlife.WildlifeData;
import dev.braritec.rpg.industry.wildlife.WildlifeEnvironment;
import dev.braritec.rpg.industry.wildlife.WildlifeGoal;
import dev.braritec.rpg.industry.wildlife.WildlifeTracks;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Animal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Mob.class)
abstract class WildlifeMobMixin implements WildlifeData.Carrier {
	@Unique
	private final WildlifeData forest$wildlife = new WildlifeData();

	@Override
	public WildlifeData forest$wildlife() {
		return forest$wildlife;
	}

	@Inject(method = "serverAiStep", at = @At("HEAD"))
	private void forest$routines(CallbackInfo ci) {
		Mob mob = (Mob) (Object) this;
		// The flag is set before the kind check, so a mob that gets no goal is never checked
		// again.
		if (!forest$wildlife.installed) {
			forest$wildlife.installed = true;
			int kind = WildlifeEnvironment.kind(mob);
			if (kind >= 0 && mob instanceof Animal animal) {
				// Kind maps to goal priority: 1 gives 4, 3 gives 5, 2 gives 9, and any other
				// non-negative kind gives 8. Lower numbers run ahead of higher ones in the goal
				// selector.
				mob.getGoalSelector().addGoal(kind == 1 ? 4 : kind == 3 ? 5 : kind == 2 ? 9 : 8, new WildlifeGoal(animal));
			}
		}
	}

	@Inject(method = "tick", at = @At("TAIL"))
	private void forest$tracks(CallbackInfo ci) {
		WildlifeTracks.tick((Mob) (Object) this);
	}
}
