/*
 * Adds the straw bed's extra tooltip lines on the client. A single tooltip callback checks each
 * stack and, only for a real straw bed rather than a camp menu icon, appends four gray translated
 * lines in a fixed order.
 */
package dev.braritec.rpg.client.rest;

import dev.braritec.rpg.industry.camp.CampMenu;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Four-line tooltip for the straw bed; camp menu icons and other items are left unchanged. */
public final class StrawBedTooltipClient {
    private StrawBedTooltipClient() {
    }

    public static void initialize() {
        ItemTooltipCallback.EVENT.register((stack, context, flag, lines) -> append(stack, lines));
    }

    private static void append(ItemStack stack, java.util.List<Component> lines) {
        if (!stack.is(net.minecraft.world.item.Items.STRAW_BED) || CampMenu.isIcon(stack)) {
            return;
        }
        // The order of these keys is the order the lines appear below the existing tooltip lines.
        for (String part : new String[] {"sleep", "camp", "cost", "cancel"}) {
            lines.add(Component.translatable("tooltip.braritec_rpg.straw_bed." + part).withStyle(ChatFormatting.GRAY));
        }
    }
}
