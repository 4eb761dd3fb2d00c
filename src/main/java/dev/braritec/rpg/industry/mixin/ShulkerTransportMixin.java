/*
 * Replaces the container checks and item transfers of the item-transport behaviour with
 * ShulkerTransport's versions. Every hook runs at the head and always sets a return value, so the
 * vanilla bodies of all four methods never run. The source and destination checks decide which
 * containers the mob treats as valid. Take and insert perform the moves, with the mob's main-hand
 * item as the carried stack.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.ShulkerTransport;

import net.minecraft.world.Container;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.behavior.TransportItemsBetweenContainers;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(TransportItemsBetweenContainers.class) abstract class ShulkerTransportMixin {
    @Inject(method = "matchesGettingItemsRequirement", at = @At("HEAD"), cancellable = true)
    private static void forest$source(Container container, CallbackInfoReturnable<Boolean> ci) {
        ci.setReturnValue(ShulkerTransport.containsItems(container));
    }
    @Inject(method = "matchesLeavingItemsRequirement", at = @At("HEAD"), cancellable = true)
    private static void forest$destination(PathfinderMob mob, Container container, CallbackInfoReturnable<Boolean> ci) {
        // A destination is valid only when ShulkerTransport accepts the stack the mob is carrying.
        ci.setReturnValue(ShulkerTransport.accepts(container, mob.getMainHandItem()));
    }
    @Inject(method = "pickupItemFromContainer", at = @At("HEAD"), cancellable = true)
    private static void forest$take(Container container, CallbackInfoReturnable<ItemStack> ci) {
        // Pickup always asks for a single item, so each trip moves one item out of the source.
        ci.setReturnValue(ShulkerTransport.take(container, 1));
    }
    @Inject(method = "addItemsToContainer", at = @At("HEAD"), cancellable = true)
    private static void forest$insert(PathfinderMob mob, Container container, CallbackInfoReturnable<ItemStack> ci) {
        // The returned stack becomes what the mob still holds after inserting.
        ci.setReturnValue(ShulkerTransport.insert(container, mob.getMainHandItem(), false));
    }
}
