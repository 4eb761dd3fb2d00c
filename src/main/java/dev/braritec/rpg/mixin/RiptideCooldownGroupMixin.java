/*
 * Makes ItemCooldowns.getCooldownGroup return the single PearlActionCooldown.RIPTIDE group for
 * every stack that PearlActionCooldown.isRiptide accepts. A cooldown started by one riptide
 * trident therefore also blocks the others, while all other stacks fall through to the vanilla
 * group lookup.
 */
package dev.braritec.rpg.mixin;

import dev.braritec.rpg.combat.PearlActionCooldown;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemCooldowns.class)
abstract class RiptideCooldownGroupMixin {

    @Inject(method = "getCooldownGroup", at = @At("HEAD"), cancellable = true)
    private void forest$riptideFamily(
            ItemStack stack,
            CallbackInfoReturnable<Identifier> result
    ) {
        if (PearlActionCooldown.isRiptide(stack)) {
            result.setReturnValue(PearlActionCooldown.RIPTIDE);
        }
    }
}
