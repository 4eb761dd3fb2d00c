/*
 * Sets a spawned projectile on fire after the vanilla spawn hook has run. The burn length comes
 * from the higher of fire_aspect and flame, read from the weapon as viewed for the projectile's
 * owner.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.enchanting.RunicCombat;
import dev.braritec.rpg.enchanting.RunicEquipment;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** One fire contribution reaches every projectile source after the vanilla write. */
@Mixin(EnchantmentHelper.class)
abstract class RunicProjectileFireMixin {
	@Inject(method = "onProjectileSpawned", at = @At("TAIL"))
	private static void forest$sharedFire(ServerLevel level, ItemStack weapon, Projectile projectile, Consumer<ItemStack> onBreak, CallbackInfo ci) {
		ItemStack view = RunicCombat.view(weapon, projectile.getOwner());
		// Taking the max rather than the sum means a weapon carrying both enchantments counts only
		// its stronger grade.
		int grade = Math.max(RunicEquipment.level(view, level, "fire_aspect"), RunicEquipment.level(view, level, "flame"));
		// Seconds grow with the square root of the grade: grade 1 gives 5.7 and grade 4 gives 7.4,
		// and from grade 50 on the 16-second cap applies.
		if (grade > 0) projectile.igniteForSeconds((float) Math.min(16, 4 + Math.sqrt(grade) * 1.7));
	}
}
