/*
 * Checks the food tooltip: food shows its hunger, saturation and thirst line and a diet line
 * (honey counts one more hunger and three more thirst), a cake gets only its note, and other
 * items get nothing.
 */
package dev.braritec.rpg.client.nutrition;

import standin.host.Printed;
import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import org.junit.jupiter.api.Test;

/**
 * Fires the item-tooltip event straight into an empty line list and keeps only the printed lines
 * that start with the food tooltip prefix. Vanilla lines and lines from other features therefore
 * never enter the comparisons. Food stacks get an explicit food component of 5 nutrition and 6.0
 * saturation, so the expected numbers come from that component and not from the item's own
 * defaults.
 */
class FoodTooltipClientTest {
    private static List<String> tooltip(Item item) {
        return tooltip(new ItemStack(item));
    }

    private static ItemStack food(Item item) {
        ItemStack stack = new ItemStack(item);
        // The third argument is false, so the stack cannot be eaten at full hunger; only the 5 and
        // 6.0 show up in the expected text.
        stack.set(DataComponents.FOOD, new FoodProperties(5, 6.0F, false));
        return stack;
    }

    private static List<String> tooltip(ItemStack stack) {
        // Called only so the shared client exists before the event fires; its return value is
        // unused.
        client();
        List<Component> lines = new ArrayList<>();
        // The empty context and the normal flag ask for a plain, non-advanced tooltip.
        ItemTooltipCallback.EVENT.invoker().getTooltip(stack, Item.TooltipContext.EMPTY, TooltipFlag.NORMAL, lines);
        return lines.stream().map(Printed::text).filter(line -> line.startsWith("tooltip.braritec_rpg.food.")).toList();
    }

    @Test
    void foodShowsItsValuesAndDiet() {
        // List equality also checks order. The values line must come before the diet line, and it
        // reads hunger 5 and saturation 6 from the component, plus thirst 1.
        assertEquals(List.of("tooltip.braritec_rpg.food.values[5, 6, 1]", "tooltip.braritec_rpg.food.diet[tooltip.braritec_rpg.food.group.grain]"),
                tooltip(food(Items.BREAD)));
        // Honey gets the same component, yet it reads 6 and 4: 5 + 1 hunger and 1 + 3 thirst
        // compared with bread. Only the first line is compared.
        assertEquals("tooltip.braritec_rpg.food.values[6, 6, 4]", tooltip(food(Items.HONEY_BOTTLE)).getFirst());
    }

    @Test
    void cakeGetsOnlyItsNoteAndOtherItemsNothing() {
        // The cake is built without the food component, through the item overload.
        assertEquals(List.of("tooltip.braritec_rpg.food.cake"), tooltip(Items.CAKE));
        assertTrue(tooltip(Items.STICK).isEmpty());
    }
}
