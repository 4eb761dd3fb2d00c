/*
 * After any item's vanilla tooltip lines are added, lets TanningService append its own lines for
 * the stack. Because Item is the base class, this runs for every item type that reaches Item's
 * appendHoverText.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.tanning.TanningService;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Item.class)
abstract class TanningTooltipMixin {
    @Inject(method = "appendHoverText", at = @At("TAIL"))
    private void forest$tanningTip(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
                                   Consumer<Component> out, TooltipFlag flags, CallbackInfo ci) {
        // TanningService decides from the stack alone whether to add anything. The context,
        // display and flags are not passed on.
        TanningService.tooltip(stack, out);
    }
}
