/*
 * Passes an item stack through AerialMobilityRules.sanitize at two points. These are each
 * server-side inventory tick and the moment right after ItemStack.enchant adds an enchantment.
 * Neither hook alters vanilla control flow or return values.
 */
package dev.braritec.rpg.mobility.mixin;

import dev.braritec.rpg.mobility.AerialMobilityRules;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemStack.class)
abstract class ElytraStackMixin {
    /** Server-side only, runs the stack seam as the stack ticks in an inventory. */
    @Inject(method = "inventoryTick", at = @At("HEAD"))
    private void forest$migrateLegacy(Level level, Entity owner, EquipmentSlot slot, CallbackInfo ci) {
        // Client-side ticks are skipped, so the hook runs only for stacks ticking in a server
        // level.
        if (level instanceof ServerLevel) {
            AerialMobilityRules.sanitize((ItemStack) (Object) this);
        }
    }

    @Inject(method = "enchant", at = @At("TAIL"))
    private void forest$enchantmentApplied(Holder<Enchantment> enchantment, int level, CallbackInfo ci) {
        // Placed at TAIL, so the stack already carries the newly added enchantment when it is
        // checked.
        AerialMobilityRules.sanitize((ItemStack) (Object) this);
    }
}
