/*
 * Replaces each equipment drop chance read in Mob.dropCustomDeathLoot with one from
 * EnemyArmorDropPolicy, based on the item in that slot. Slots marked preserved keep the vanilla
 * chance unchanged.
 */
package dev.braritec.rpg.mixin;

import dev.braritec.rpg.enemy.equipment.EnemyArmorDropPolicy;

import net.minecraft.world.entity.DropChances;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Applies the material-aware armor probability before vanilla rolls loot. */
@Mixin(Mob.class)
abstract class MobArmorDropChanceMixin {
	@Redirect(
		method = "dropCustomDeathLoot",
		at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/DropChances;byEquipment(Lnet/minecraft/world/entity/EquipmentSlot;)F")
	)
	private float braritec$scaleArmorByMaterial(DropChances dropChances, EquipmentSlot equipmentSlot) {
		float vanillaChance = dropChances.byEquipment(equipmentSlot);
		// Preserved slots return the vanilla chance before the policy is consulted, so their drops
		// stay as vanilla rolls them.
		if (dropChances.isPreserved(equipmentSlot)) return vanillaChance;

		Mob mob = (Mob) (Object) this;
		// The policy gets the actual equipped stack, the slot and the vanilla chance, and its
		// float becomes the probability vanilla rolls against.
		return EnemyArmorDropPolicy.adjustedVanillaChance(
			mob.getItemBySlot(equipmentSlot),
			equipmentSlot,
			vanillaChance
		);
	}
}
