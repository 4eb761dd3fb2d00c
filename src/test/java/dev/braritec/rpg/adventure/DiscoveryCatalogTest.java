/*
 * Checks the discovery finds built from the bundled catalog: each registered find is a single
 * stack whose lore names the result it unlocks and the bench its tier requires.
 */
package dev.braritec.rpg.adventure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class DiscoveryCatalogTest {
    @Test
    void findsAreSingleStacksNamingResultAndBench() {
        TestServer.host();
        assertEquals(6, DiscoveryCatalog.ALL.size());
        ItemStack pilgrim = new ItemStack(DiscoveryCatalog.item("plan_pilgrim"));
        assertEquals(1, pilgrim.getMaxStackSize());
        String lore = pilgrim.get(DataComponents.LORE).lines().toString();
        assertTrue(lore.contains("discovery.braritec_rpg.plan_pilgrim.result"), lore);
        assertTrue(lore.contains("block.braritec_rpg.copper_crafting_table"), lore);
        String prospector = new ItemStack(DiscoveryCatalog.item("relic_prospector")).get(DataComponents.LORE).lines().toString();
        assertTrue(prospector.contains("block.braritec_rpg.iron_crafting_table"), prospector);
        assertEquals("block.minecraft.crafting_table", DiscoveryCatalog.bench(0).getString());
    }
}
