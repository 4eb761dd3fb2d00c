/*
 * Shrinks the splash area of potions tagged forest_work_dosed: the squared-distance limit 16.0 (a
 * 4-block radius) becomes 4.0 (2 blocks). Untagged potions keep the vanilla value.
 */
package dev.braritec.rpg.industry.mixin;

import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownSplashPotion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(ThrownSplashPotion.class)
abstract class WorkDosingMixin {
	@ModifyConstant(method = "onHitAsPotion", constant = @Constant(doubleValue = 16.0))
	private double forest$focusedFootprint(double radiusSquared) {
		return ((ThrownSplashPotion) (Object) this).entityTags().contains("forest_work_dosed") ? 4.0 : radiusSquared;
	}
}
