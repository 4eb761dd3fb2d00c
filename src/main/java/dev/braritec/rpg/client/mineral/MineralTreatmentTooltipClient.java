/*
 * Registers, once, a tooltip callback that appends mineral treatment lines to any item stack.
 * Starsteel lines depend only on the reinforced flag from MineralItemData, and silver lines only
 * on its charge count, so one stack can show both blocks, one, or neither.
 */
package dev.braritec.rpg.client.mineral;

import dev.braritec.rpg.mineral.MineralItemData;

import java.util.List;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** Adds starsteel and silver charge lines to item tooltips. */
public final class MineralTreatmentTooltipClient {
    private static boolean initialized;

    private MineralTreatmentTooltipClient() {}

    /**
     * Synchronized together with the flag so that concurrent or repeated calls register append
     * only once; a second registration would print every line twice.
     */
    public static synchronized void initialize() {
        if (initialized) return;
        initialized = true;
        ItemTooltipCallback.EVENT.register(MineralTreatmentTooltipClient::append);
    }

    private static void append(ItemStack stack, Item.TooltipContext context,
            TooltipFlag flag, List<Component> lines) {
        // Two lines are added for a reinforced stack: an active marker followed by an effects
        // description.
        if (MineralItemData.reinforced(stack)) {
            lines.add(Component.translatable("tooltip.braritec_rpg.mineral.starsteel_active")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            lines.add(Component.translatable("tooltip.braritec_rpg.mineral.starsteel_effects")
                    .withStyle(ChatFormatting.DARK_PURPLE));
        }
        int silverCharges = MineralItemData.silverCharges(stack);
        // Zero or negative counts add nothing; a positive count is passed as the translation
        // argument, so 3 charges fill the count slot of the silver_charges text with 3.
        if (silverCharges > 0) {
            lines.add(Component.translatable("tooltip.braritec_rpg.mineral.silver_charges", silverCharges)
                    .withStyle(ChatFormatting.GRAY));
            lines.add(Component.translatable("tooltip.braritec_rpg.mineral.silver_launch")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
    }
}
