/*
 * Checks the adventure journal: both journals are pushed to the player on the 40-tick network pass,
 * the snapshot points to the next workshop and keeps a carried find its bench cannot yet restore,
 * and discovery stacks report the bench tier they require.
 */
package dev.braritec.rpg.adventure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import org.junit.jupiter.api.Test;

class AdventureJournalTest {
    @Test
    void journalsArePushedOnTheNetworkPass() {
        // The output of one 40-tick run lists the payloads sent, and both journal ids must appear
        // in it.
        String out = TestServer.run("tick 40");
        assertTrue(out.contains("payload: braritec_rpg:adventure_journal_v6"), out);
        assertTrue(out.contains("payload: braritec_rpg:context_journal_v3"), out);
    }

    @Test
    void snapshotPointsToNextWorkshopAndKeepsAFindAboveTheTier() {
        var player = TestServer.host().player();
        try {
            // With nothing carried, the discoveries line reports no finds and the objective names
            // a workshop.
            JournalPayload empty = AdventureJournal.snapshot(player);
            assertTrue(empty.discoveries().getString().contains("finds_empty"), empty.discoveries().getString());
            assertTrue(empty.objective().getString().contains("workshop_title"), empty.objective().getString());
            // relic_prospector needs an iron-tier bench, so carrying it makes the objective
            // mention a kept find.
            player.getInventory().add(new ItemStack(DiscoveryCatalog.item("relic_prospector")));
            JournalPayload carried = AdventureJournal.snapshot(player);
            assertTrue(carried.objective().getString().contains("kept_find"), carried.objective().getString());
            // For this player, knownTier fed into nextWorkshop gives "iron".
            assertEquals("iron", AdventureJournal.nextWorkshop(AdventureJournal.knownTier(player)));
        } finally {
            player.getInventory().clearContent();
        }
    }

    @Test
    void discoveryResultStackReportsItsRequiredTier() {
        // Called only to have the test server running before any item stacks are built.
        TestServer.host();
        ItemStack pickaxe = new ItemStack(Items.IRON_PICKAXE);
        // A plain pickaxe without the discovery tag reports -1.
        assertEquals(-1, DiscoveryCatalog.required(pickaxe));
        CompoundTag tag = new CompoundTag();
        tag.putString("forest_discovery", "relic_prospector");
        // The forest_discovery tag naming relic_prospector makes the pickaxe report tier 3.
        pickaxe.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        assertEquals(3, DiscoveryCatalog.required(pickaxe));
        ItemStack wrong = new ItemStack(Items.STONE);
        // The same tag on stone still reports -1, so the tag alone is not enough.
        wrong.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        assertEquals(-1, DiscoveryCatalog.required(wrong));
    }
}
