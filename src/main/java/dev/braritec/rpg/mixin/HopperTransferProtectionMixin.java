/*
 * Gates what hoppers move. A stack may enter a slot only when CalibratedHopperFilter accepts it for
 * that destination; a container-to-container transfer leaves the stack where it was when
 * InventoryTransferProtectionService refuses the pair across a claim border; and a hopper takes no
 * loose item entity that LooseItemProtectionService refuses.
 */
package dev.braritec.rpg.mixin;

import dev.braritec.rpg.hopper.CalibratedHopperFilter;
import dev.braritec.rpg.territory.InventoryTransferProtectionService;
import dev.braritec.rpg.territory.LooseItemProtectionService;

import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.HopperBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(HopperBlockEntity.class)
abstract class HopperTransferProtectionMixin {
    @Inject(method = "canPlaceItemInContainer", at = @At("HEAD"), cancellable = true)
    private static void braritecRpg$calibratedFilter(Container destination, ItemStack stack, int slot, Direction direction,
            CallbackInfoReturnable<Boolean> callback) {
        if (!CalibratedHopperFilter.accepts(destination, stack)) callback.setReturnValue(false);
    }

    /**
     * A transfer with no source container (a loose item) is judged by the pickup check below.
     */
    @Inject(method = "addItem(Lnet/minecraft/world/Container;Lnet/minecraft/world/Container;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/core/Direction;)Lnet/minecraft/world/item/ItemStack;",
            at = @At("HEAD"), cancellable = true)
    private static void braritecRpg$containerBorder(Container source, Container destination, ItemStack stack, Direction direction,
            CallbackInfoReturnable<ItemStack> callback) {
        if (source != null && !InventoryTransferProtectionService.allowsTransfer(source, destination)) callback.setReturnValue(stack);
    }

    @Inject(method = "addItem(Lnet/minecraft/world/Container;Lnet/minecraft/world/entity/item/ItemEntity;)Z",
            at = @At("HEAD"), cancellable = true)
    private static void braritecRpg$looseItemBorder(Container destination, ItemEntity item, CallbackInfoReturnable<Boolean> callback) {
        if (!LooseItemProtectionService.allowsPickup(destination, item)) callback.setReturnValue(false);
    }
}
