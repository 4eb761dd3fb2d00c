/*
 * Checks the tiered chest tooltip: capacity for single and double chests, the drop note, the next
 * upgrade's cost where there is one, and the scroll note only above six rows.
 */
package dev.braritec.rpg.storage;

import standin.host.Printed;
import dev.braritec.rpg.TestServer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StorageChestItemTest {
    /**
     * Looks up the tier's item under the braritec_rpg namespace, renders each hover line to text
     * through Printed.text and joins the lines with newlines.
     */
    private static String tooltip(StorageChestTier tier) {
        // The host is touched first so the server and its item registry exist before the lookup.
        TestServer.host();
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("braritec_rpg", tier.id()));
        List<String> lines = new ArrayList<>();
        // The tooltip is built with an empty context, a display that hides nothing and the normal
        // (non-advanced) flag.
        item.appendHoverText(new ItemStack(item), Item.TooltipContext.EMPTY, new TooltipDisplay(false, new LinkedHashSet<>()),
                line -> lines.add(Printed.text(line)), TooltipFlag.NORMAL);
        return String.join("\n", lines);
    }

    @Test
    void tooltipShowsCapacityUpgradeCostAndScrollNote() {
        String gold = tooltip(StorageChestTier.GOLD);
        // Gold holds 36 slots in a single chest and 72 in a double, that is four rows of nine.
        assertTrue(gold.contains("storage.braritec_rpg.capacity[36, 72]"), gold);
        assertTrue(gold.contains("storage.braritec_rpg.contents_drop"), gold);
        // Only the start of the hint is matched, up to the comma after the BRONZE upgrade cost, so
        // any later arguments are not checked.
        assertTrue(gold.contains("storage.braritec_rpg.upgrade.hint[" + StorageChestUpgrade.cost(StorageChestTier.BRONZE) + ", "), gold);
        assertFalse(gold.contains("storage.braritec_rpg.scroll"), gold);
        // RESONANT_OBSIDIAN must carry the scroll note and no upgrade hint.
        String last = tooltip(StorageChestTier.RESONANT_OBSIDIAN);
        assertTrue(last.contains("storage.braritec_rpg.scroll"), last);
        assertFalse(last.contains("storage.braritec_rpg.upgrade.hint"), last);
    }
}
