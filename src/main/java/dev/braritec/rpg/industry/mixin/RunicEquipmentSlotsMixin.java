/*
 * Makes matchingSlot answer true for vanilla-keyed enchantments, so any equipment slot counts as a
 * valid source of their effects.
 */
package dev.braritec.rpg.industry.mixin;

import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.enchantment.Enchantment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets vanilla enchantments apply their effects from any equipment slot. */
@Mixin(Enchantment.class)
abstract class RunicEquipmentSlotsMixin {
    @Inject(method = "matchingSlot", at = @At("RETURN"), cancellable = true)
    private void forest$equippedEffects(EquipmentSlot slot, CallbackInfoReturnable<Boolean> cir) {
        Enchantment enchantment = (Enchantment) (Object) this;
        // Only descriptions that are translation keys under "enchantment.minecraft." qualify.
        // Enchantments with literal or other-namespace names keep vanilla's slot answer.
        if (enchantment.description().getContents() instanceof TranslatableContents contents
                && contents.getKey().startsWith("enchantment.minecraft."))
            cir.setReturnValue(true);
    }
}
