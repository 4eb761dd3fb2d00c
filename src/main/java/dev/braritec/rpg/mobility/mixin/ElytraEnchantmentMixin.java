/*
 * Intercepts both enchantment applicability checks. It forces false when the stack is an elytra
 * and AerialMobilityRules.forbidden names this enchantment; otherwise vanilla decides.
 */
package dev.braritec.rpg.mobility.mixin;

import dev.braritec.rpg.mobility.AerialMobilityRules;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Enchantment.class)
abstract class ElytraEnchantmentMixin {
    @Inject(method = {"isSupportedItem", "canEnchant"}, at = @At("HEAD"), cancellable = true)
    private void forest$blockSustainEnchantments(ItemStack stack, CallbackInfoReturnable<Boolean> ci) {
        // The elytra test runs first, so forbidden is consulted only for elytra stacks. Because
        // forbidden returns false, no enchantment is blocked here.
        if (stack.is(Items.ELYTRA) && AerialMobilityRules.forbidden((Enchantment) (Object) this)) {
            ci.setReturnValue(false);
        }
    }
}
