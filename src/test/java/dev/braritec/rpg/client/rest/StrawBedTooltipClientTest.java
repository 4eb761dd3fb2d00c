/*
 * Checks the straw bed tooltip: a real straw bed gets its four gray lines in order, while camp
 * menu icons and other items are left unchanged.
 */
package dev.braritec.rpg.client.rest;

import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import org.junit.jupiter.api.Test;

/**
 * Fires the tooltip event into an empty list and keeps only the lines whose text starts with the
 * straw bed prefix. The same item can then be compared as a plain stack, as a tagged menu icon and
 * next to an unrelated item.
 */
class StrawBedTooltipClientTest {
    private static List<String> tooltip(ItemStack stack) {
        client();
        List<Component> lines = new ArrayList<>();
        ItemTooltipCallback.EVENT.invoker().getTooltip(stack, Item.TooltipContext.EMPTY, TooltipFlag.NORMAL, lines);
        return lines.stream().map(Component::getString).filter(line -> line.startsWith("tooltip.braritec_rpg.straw_bed.")).toList();
    }

    @Test
    void strawBedGetsFourLinesButCampIconsAndOtherItemsNone() {
        // List equality checks the order as well: sleep, camp, cost, cancel.
        assertEquals(List.of("tooltip.braritec_rpg.straw_bed.sleep", "tooltip.braritec_rpg.straw_bed.camp",
                "tooltip.braritec_rpg.straw_bed.cost", "tooltip.braritec_rpg.straw_bed.cancel"), tooltip(new ItemStack(Items.STRAW_BED)));
        ItemStack icon = new ItemStack(Items.STRAW_BED);
        // A stack carrying this custom-data flag counts as a camp menu icon. It must get no straw
        // bed lines, even though the item is the same.
        CustomData.update(DataComponents.CUSTOM_DATA, icon, tag -> tag.putBoolean("forest_camp_control", true));
        assertTrue(tooltip(icon).isEmpty());
        // Items that are not straw beds gain no lines with the prefix.
        assertTrue(tooltip(new ItemStack(Items.STICK)).isEmpty());
    }
}
