/*
 * Adds tempering lines to every item's hover text by passing the stack and the line sink to
 * TemperingService.tooltip.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.tempering.TemperingService;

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
abstract class TemperingTooltipMixin {
   /**
    * Injected at TAIL, so these lines come after any lines the item itself adds.
    */
   @Inject(method = "appendHoverText", at = @At("TAIL"))
   private void forest$temperTooltip(
           ItemStack stack,
           Item.TooltipContext context,
           TooltipDisplay display,
           Consumer<Component> lines,
           TooltipFlag flag,
           CallbackInfo callback
   ) {
      // Runs for every item on every tooltip build, so the service decides which stacks get lines.
      TemperingService.tooltip(stack, lines);
   }
}
