/*
 * Checks the cartographer's atlas: a server-side use starts the five-tick cooldown, and the page
 * rules the cartography-table edits rest on (add, reselect, cycle, remove, sixteen-page cap).
 */
package dev.braritec.rpg.navigation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.saveddata.maps.MapId;
import org.junit.jupiter.api.Test;

/**
 * Two tests. One calls the atlas item's use for the server's shared player and empties the hand
 * afterwards. The other works only on AtlasContents over a bare atlas stack, step by step, with
 * each assertion depending on the pages left by the ones before.
 */
class CartographersAtlasItemTest {
    private static ItemStack map(int id) {
        ItemStack map = new ItemStack(Items.FILLED_MAP);
        map.set(DataComponents.MAP_ID, new MapId(id));
        return map;
    }

    @Test
    void serverUseStartsTheAtlasCooldown() {
        var player = TestServer.host().player();
        ItemStack atlas = new ItemStack(NavigationItems.CARTOGRAPHERS_ATLAS);
        try {
            player.setItemInHand(InteractionHand.MAIN_HAND, atlas);
            assertEquals(InteractionResult.SUCCESS_SERVER, NavigationItems.CARTOGRAPHERS_ATLAS.use(player.level(), player, InteractionHand.MAIN_HAND));
            assertTrue(player.getCooldowns().isOnCooldown(atlas));
        } finally {
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            TestServer.run("tick 1");
        }
    }

    @Test
    void pagesAreAddedReselectedCycledAndRemoved() {
        // Called only to bring the server up, so that the atlas item exists before a stack of it
        // is made.
        TestServer.host();
        ItemStack atlas = new ItemStack(NavigationItems.CARTOGRAPHERS_ATLAS);
        // A blank map is not a filled map and adds nothing.
        assertEquals(AtlasContents.AddResult.NOT_A_FILLED_MAP, AtlasContents.addOrSelect(atlas, new ItemStack(Items.MAP)));
        assertEquals(AtlasContents.AddResult.ADDED, AtlasContents.addOrSelect(atlas, map(1)));
        // With one page there is nothing to cycle to.
        assertFalse(AtlasContents.cycle(atlas));
        assertEquals(AtlasContents.AddResult.ADDED, AtlasContents.addOrSelect(atlas, map(2)));
        assertTrue(AtlasContents.cycle(atlas));
        assertEquals(new MapId(1), AtlasContents.selectedPage(atlas).get(DataComponents.MAP_ID));
        // Map 2 is already a page, so it is selected instead of added twice, and removing the
        // selection returns it.
        assertEquals(AtlasContents.AddResult.SELECTED_EXISTING, AtlasContents.addOrSelect(atlas, map(2)));
        assertEquals(new MapId(2), AtlasContents.removeSelected(atlas).get(DataComponents.MAP_ID));
        assertEquals(1, AtlasContents.pageCount(atlas));
        // One page plus ids 10 to 24, fifteen more, fills all 16 places, so map 99 is then refused
        // as FULL.
        for (int id = 10; id < 25; id++) AtlasContents.addOrSelect(atlas, map(id));
        assertEquals(AtlasContents.AddResult.FULL, AtlasContents.addOrSelect(atlas, map(99)));
    }
}
