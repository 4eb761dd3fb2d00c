/*
 * Checks each default dispense before the item is spent. The target position is the block the
 * dispenser faces. The dispense is cancelled when the stack is not transferable, when
 * fortification hooks aren't ready, or when automation from the dispenser to the target is
 * refused.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.fortification.FortificationHooks;
import dev.braritec.rpg.permissions.EquipmentBoundary;

import net.minecraft.core.BlockPos;
import net.minecraft.core.dispenser.BlockSource;
import net.minecraft.core.dispenser.DefaultDispenseItemBehavior;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.DispenserBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(DefaultDispenseItemBehavior.class)
abstract class PermissionDispenserMixin {
    @Inject(method = "dispense", at = @At("HEAD"), cancellable = true)
    private void forest$beforeSpend(BlockSource source, ItemStack stack, CallbackInfoReturnable<ItemStack> ci) {
        BlockPos target = source.pos().relative(source.state().getValue(DispenserBlock.FACING));
        // Short-circuit order matters: FortificationHooks.get() is called only once ready() is
        // true. Until then every dispense is refused.
        if (!EquipmentBoundary.transferable(stack) || !FortificationHooks.ready() || !FortificationHooks.get().automation(source.level(), source.pos(), target)) {
            // Setting the return value to the untouched stack cancels the dispense, so nothing is
            // ejected or consumed.
            ci.setReturnValue(stack);
        }
    }
}
