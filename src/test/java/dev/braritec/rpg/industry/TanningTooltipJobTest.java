/*
 * Checks the hover lines TanningTooltipMixin adds (TanningService.tooltip): a finished leather
 * chestplate shows its finish and the removal hint; unfinished, unknown or stacked items add nothing.
 */
package dev.braritec.rpg.industry;

import dev.braritec.rpg.industry.tanning.TanningService;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TanningTooltipJobTest {

    private static List<String> lines(ItemStack stack) {
        List<Component> out = new ArrayList<>();
        TanningService.tooltip(stack, out::add);
        return out.stream().map(Component::getString).toList();
    }

    private static ItemStack finished(String kind, int count) {
        ItemStack chest = new ItemStack(Items.LEATHER_CHESTPLATE, count);
        CompoundTag tag = new CompoundTag();
        tag.putInt("schema", 1);
        tag.putString("kind", kind);
        CustomData.update(DataComponents.CUSTOM_DATA, chest, d -> d.put(TanningService.KEY, tag));
        return chest;
    }

    @Test
    void finishedChestplateShowsFinishAndRemovalHint() {
        assertEquals(List.of("tanning.braritec_rpg.finish.ventilated_leather", "tanning.braritec_rpg.remove_hint"), lines(finished("ventilated_leather", 1)));
        assertEquals(List.of(), lines(finished("painted_leather", 1)));
        assertEquals(List.of(), lines(finished("lined_leather", 2)));
        assertEquals(List.of(), lines(new ItemStack(Items.LEATHER_CHESTPLATE)));
    }
}
