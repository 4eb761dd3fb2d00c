/*
 * Exposes a mob's private goal selector and target selector, so their goals can be inspected or
 * changed from outside.
 */
package dev.braritec.rpg.mixin;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.GoalSelector;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes a mob's goal and target selectors. */
@Mixin(Mob.class)
public interface MobGoalSelectorAccessor {
	@Accessor("goalSelector")
	GoalSelector braritecRpg$getGoalSelector();

	@Accessor("targetSelector")
	GoalSelector braritecRpg$getTargetSelector();
}
