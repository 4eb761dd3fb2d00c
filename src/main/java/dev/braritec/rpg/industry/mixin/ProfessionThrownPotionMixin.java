/*
 * Adjusts a splash or lingering potion's item stack as it hits, when its owner is a server player
 * and ProfessionWork is ready and reports that player invalid. A stack carrying a positive
 * forest_potion_quality_bp value gets its duration scale divided by one plus that value over
 * 10,000, with the value clamped to 1,000; other stacks pass through untouched.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.profession.ProfessionWork;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownLingeringPotion;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownSplashPotion;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin({ThrownSplashPotion.class, ThrownLingeringPotion.class})
abstract class ProfessionThrownPotionMixin {
    @ModifyVariable(method = "onHitAsPotion", at = @At("HEAD"), argsOnly = true)
    private ItemStack forest$normalizedDose(ItemStack original) {
        if (((Projectile) (Object) this).getOwner() instanceof ServerPlayer player && ProfessionWork.ready() && ProfessionWork.invalid(player)) {
            int quality = original.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getIntOr("forest_potion_quality_bp", 0);
            if (quality <= 0) {
                return original;
            }
            // Works on a copy so the projectile's own stack keeps its data; a quality of 500
            // divides a scale of 1.0 by 1.05 to about 0.952, and 2,000 is clamped to 1,000 for a
            // divisor of 1.1.
            ItemStack materialised = original.copy();
            materialised.set(
                    DataComponents.POTION_DURATION_SCALE,
                    original.getOrDefault(DataComponents.POTION_DURATION_SCALE, 1.0F) / (1.0F + Math.clamp(quality, 0, 1000) / 10_000.0F)
            );
            return materialised;
        }
        return original;
    }
}
