/*
 * Every item's hover text passes through this hook after its own lines have been added, and only
 * clock stacks receive one extra line from Chronomancy.text("tooltip").
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.spell.Chronomancy;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Añade al tooltip del reloj la pista de cronomancia. */
@Mixin(Item.class)
abstract class ChronomancyClockTooltipMixin {
    @Inject(method = "appendHoverText", at = @At("TAIL"))
    private void forest$clockHint(ItemStack stack, Item.TooltipContext context, TooltipDisplay display, Consumer<Component> out, TooltipFlag flags, CallbackInfo ci) {
        // Injecting at TAIL puts the hint below the lines the base method already added, and every
        // other item gets nothing from this hook.
        if (stack.is(Items.CLOCK)) out.accept(Chronomancy.text("tooltip"));
    }
}
