/*
 * Every arrow a projectile weapon creates goes through MineralProjectile.launch, which pays one
 * silver charge from the weapon or the ammunition and marks the arrow as paid or empty.
 */
package dev.braritec.rpg.mixin;

import dev.braritec.rpg.mineral.MineralProjectile;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ProjectileWeaponItem.class)
abstract class MineralProjectileMixin {
    @Inject(method = "createProjectile", at = @At("RETURN"))
    private void braritecRpg$silverCharge(Level level, LivingEntity shooter, ItemStack weapon, ItemStack ammo, boolean critical,
            CallbackInfoReturnable<Projectile> callback) {
        if (callback.getReturnValue() instanceof AbstractArrow arrow) MineralProjectile.launch(arrow, shooter, weapon, ammo);
    }
}
