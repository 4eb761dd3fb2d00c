/*
 * During an off-hand swing of paired weapons, the weapon that wears is asked to break in the
 * main-hand slot by vanilla; DualWeapons.wearSlot moves that request to the off-hand slot, so a
 * breaking off-hand weapon is reported for the hand that held it.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.combat.DualWeapons;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(ItemStack.class)
abstract class DualWeaponsWearMixin {
    @ModifyVariable(method = "hurtAndBreak(ILnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/entity/EquipmentSlot;)V",
            at = @At("HEAD"), argsOnly = true)
    private EquipmentSlot forest$offhandWear(EquipmentSlot requested, int amount, LivingEntity entity) {
        return DualWeapons.wearSlot(entity, (ItemStack) (Object) this, requested);
    }
}
