/*
 * Checks the mineral treatment tooltip: a reinforced (starsteel) stack gets its two lines, a stack
 * with silver charges gets the charge count and launch lines, and an untreated stack gets none.
 */
package dev.braritec.rpg.client.mineral;

import standin.host.Printed;
import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.mineral.MineralItemData;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import org.junit.jupiter.api.Test;

class MineralTreatmentTooltipClientTest {
    /**
     * Runs every registered tooltip callback on the stack with an empty context and keeps only the
     * mineral lines, so vanilla and other tooltip lines don't affect the checks.
     */
    private static List<String> tooltip(ItemStack stack) {
        // Makes sure the client is started before the callbacks run.
        client();
        List<Component> lines = new ArrayList<>();
        ItemTooltipCallback.EVENT.invoker().getTooltip(stack, Item.TooltipContext.EMPTY, TooltipFlag.NORMAL, lines);
        return lines.stream().map(Printed::text).filter(line -> line.startsWith("tooltip.braritec_rpg.mineral.")).toList();
    }

    @Test
    void treatedStacksShowTheirLinesAndPlainStacksNone() {
        ItemStack reinforced = new ItemStack(Items.IRON_SWORD);
        // A reinforced sword gets exactly two lines, active first, then effects.
        MineralItemData.reinforce(reinforced);
        assertEquals(List.of("tooltip.braritec_rpg.mineral.starsteel_active", "tooltip.braritec_rpg.mineral.starsteel_effects"), tooltip(reinforced));
        ItemStack silvered = new ItemStack(Items.IRON_SWORD);
        // Three charges give the count line with 3 in brackets, followed by the launch line.
        MineralItemData.setSilverCharges(silvered, 3);
        assertEquals(List.of("tooltip.braritec_rpg.mineral.silver_charges[3]", "tooltip.braritec_rpg.mineral.silver_launch"), tooltip(silvered));
        // An untreated sword of the same kind gets no mineral line at all.
        assertTrue(tooltip(new ItemStack(Items.IRON_SWORD)).isEmpty());
    }
}
