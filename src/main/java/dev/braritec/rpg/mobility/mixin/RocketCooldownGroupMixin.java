/*
 * Redirects the cooldown group of every firework rocket to AerialMobilityRules.BOOST. Adding or
 * checking a cooldown on any rocket stack therefore affects all rockets together, while other
 * items keep vanilla grouping.
 */
package dev.braritec.rpg.mobility.mixin;

import dev.braritec.rpg.mobility.AerialMobilityRules;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemCooldowns.class)
abstract class RocketCooldownGroupMixin {
    /** Every rocket shares one boost cooldown group instead of vanilla's per-item group. */
    @Inject(method = "getCooldownGroup", at = @At("HEAD"), cancellable = true)
    private void forest$sharedRockets(ItemStack stack, CallbackInfoReturnable<Identifier> ci) {
        if (stack.is(Items.FIREWORK_ROCKET)) {
            // Setting the return value at HEAD cancels the vanilla lookup, so no per-stack or
            // per-item group is ever computed for rockets.
            ci.setReturnValue(AerialMobilityRules.BOOST);
        }
    }
}
