/*
 * When a splash potion thrown by a server player spawns, checks once whether the owner has a bound
 * dosing rune. If so, it tags the potion forest_work_dosed, which the splash mixin reads to narrow
 * the footprint, and charges wear to that rune.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.mastery.WorkRunes;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownSplashPotion;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Projectile.class)
abstract class WorkPotionSpawnMixin {
	@Inject(method = "applyOnProjectileSpawned", at = @At("TAIL"))
	private void forest$paidDose(ServerLevel level, ItemStack stack, CallbackInfo ci) {
		Projectile self = (Projectile) (Object) this;
		// The getEntity check limits this to projectiles actually registered in the level, and the
		// checked tag stops a repeated call from charging wear twice.
		if (!(self instanceof ThrownSplashPotion) || !(self.getOwner() instanceof ServerPlayer owner)
				|| level.getEntity(self.getUUID()) != self || self.entityTags().contains("forest_work_dose_checked"))
			return;
		self.entityTags().add("forest_work_dose_checked");
		WorkRunes.Bound rune = WorkRunes.bound(owner, WorkRunes.Kind.DOSING);
		if (rune != null) {
			self.entityTags().add("forest_work_dosed");
			WorkRunes.wear(owner, rune);
		}
	}
}
