/*
 * Turns a declined vanilla sweep into a sweep when the player's equipment carries sweeping_edge,
 * whatever the item class, as long as the attack meets grounded, slow, full-strength conditions.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.combat.DualWeapons;
import dev.braritec.rpg.enchanting.RunicEquipment;
import dev.braritec.rpg.industry.weapons.MeleeFamily;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Vanilla sweep, but by equipment rather than item class. */
@Mixin(Player.class)
abstract class RunicSweepMixin {
	@Inject(method = "isSweepAttack", at = @At("RETURN"), cancellable = true)
	private void forest$equippedSweep(boolean full, boolean critical, boolean knockback, CallbackInfoReturnable<Boolean> cir) {
		Player player = (Player) (Object) this;
		// Paired dual weapons always keep vanilla's answer.
		if (DualWeapons.paired(player)) return;
		MeleeFamily family = MeleeFamily.of(player.getWeaponItem());
		// An item outside every melee family still qualifies; any family other than GREATSWORD
		// keeps vanilla's result.
		if (family != null && family != MeleeFamily.GREATSWORD) return;
		// The movement check compares squared distances to avoid a square root: a speed of 0.1
		// allows horizontal movement under 0.25 per tick.
		if (!cir.getReturnValue() && full && !critical && !knockback && player.onGround()
				&& player.getKnownMovement().horizontalDistanceSqr() < Math.pow(player.getSpeed() * 2.5, 2)
				&& RunicEquipment.level(player, "sweeping_edge") > 0) cir.setReturnValue(true);
	}
}
