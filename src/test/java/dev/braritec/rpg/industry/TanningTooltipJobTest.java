/*
 * Checks the hover lines TanningTooltipMixin adds to Item.appendHoverText, read as the game builds a
 * tooltip (ItemStack.getTooltipLines): a finished leather chestplate shows its finish and the removal
 * hint under its name; an unfinished one shows only its name.
 */
package dev.braritec.rpg.industry;

import dev.braritec.rpg.industry.tanning.TanningService;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TanningTooltipJobTest {

    private static List<String> lines(ItemStack stack) {
        return stack.getTooltipLines(Item.TooltipContext.EMPTY, null, TooltipFlag.NORMAL).stream().map(Component::getString).toList();
    }

    private static ItemStack finished(String kind) {
        ItemStack chest = new ItemStack(Items.LEATHER_CHESTPLATE);
        CompoundTag tag = new CompoundTag();
        tag.putInt("schema", 1);
        tag.putString("kind", kind);
        CustomData.update(DataComponents.CUSTOM_DATA, chest, d -> d.put(TanningService.KEY, tag));
        return chest;
    }

    @Test
    void finishedChestplateShowsFinishAndRemovalHint() {
        String name = new ItemStack(Items.LEATHER_CHESTPLATE).getHoverName().getString();
        // The tooltip listeners (Fabric's ItemTooltipCallback) add their lines after these, such as the durability.
        assertEquals(List.of(name, "tanning.braritec_rpg.finish.ventilated_leather", "tanning.braritec_rpg.remove_hint"), lines(finished("ventilated_leather")).subList(0, 3));
        assertEquals(List.of(), lines(new ItemStack(Items.LEATHER_CHESTPLATE)).stream().filter(line -> line.startsWith("tanning.")).toList());
    }
}
