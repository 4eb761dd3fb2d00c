/*
 * Checks a sneaking server-side use of the atlas: it cycles to the next page and names it on the
 * action bar, says there is only one page or none when it cannot cycle, and starts the cooldown.
 */
package dev.braritec.rpg.navigation;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.saveddata.maps.MapId;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A single test grows an atlas from empty to one page to two, running a sneaking server-side use
 * after each step. The use helper clears the atlas cooldown, puts the atlas in the main hand,
 * calls the item's use directly and returns the server output of a zero-tick run. Sneaking and the
 * held item are reset in finally.
 */
class AtlasSneakCycleTest {
    private static String use(ItemStack atlas) {
        var player = TestServer.host().player();
        // Cleared first so that the cooldown checked at the end comes from the last use only.
        player.getCooldowns().removeCooldown(player.getCooldowns().getCooldownGroup(atlas));
        player.setItemInHand(InteractionHand.MAIN_HAND, atlas);
        NavigationItems.CARTOGRAPHERS_ATLAS.use(player.level(), player, InteractionHand.MAIN_HAND);
        // The zero-tick run returns the text sent to the player, which the assertions search for
        // action bar keys.
        return TestServer.run("tick 0");
    }

    private static ItemStack map(int id) {
        ItemStack map = new ItemStack(Items.FILLED_MAP);
        map.set(DataComponents.MAP_ID, new MapId(id));
        return map;
    }

    @Test
    void sneakingUseCyclesPagesOrSaysWhyNot() {
        var player = TestServer.host().player();
        ItemStack atlas = new ItemStack(NavigationItems.CARTOGRAPHERS_ATLAS);
        try {
            TestServer.sneak(TestServer.host().player(), true);
            assertTrue(use(atlas).contains("actionbar: atlas.braritec_rpg.empty"));
            AtlasContents.addOrSelect(atlas, map(1301));
            assertTrue(use(atlas).contains("actionbar: atlas.braritec_rpg.only_page"));
            AtlasContents.addOrSelect(atlas, map(1302));
            // The key is matched only up to its opening bracket, so the page name passed as its
            // argument is not checked.
            assertTrue(use(atlas).contains("actionbar: atlas.braritec_rpg.selected["));
            // With 1302 added last, one cycle wraps the selection back to 1301.
            assertEquals(new MapId(1301), AtlasContents.selectedPage(atlas).get(DataComponents.MAP_ID));
            assertTrue(player.getCooldowns().isOnCooldown(atlas));
        } finally {
            TestServer.sneak(TestServer.host().player(), false);
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            TestServer.run("tick 0");
        }
    }
}
