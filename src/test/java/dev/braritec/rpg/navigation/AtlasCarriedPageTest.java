/*
 * Checks that a map kept as a page of the held cartographer's atlas counts as carried
 * (MapItemSavedData.tickCarriedBy through AtlasCarriedMapAccess): after the atlas's page refresh the
 * map keeps the player as its carrier, with the player's marker on it.
 */
package dev.braritec.rpg.navigation;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MapItem;
import org.junit.jupiter.api.Test;

class AtlasCarriedPageTest {
    @Test
    void aPageOfTheHeldAtlasMarksItsCarrier() {
        IndustryAdmission.at(3580, 3400, () -> {
            var player = TestServer.host().player();
            ItemStack page = MapItem.create(player.level(), 3580, 3400, (byte) 0, true, false);
            ItemStack atlas = new ItemStack(NavigationItems.CARTOGRAPHERS_ATLAS);
            AtlasContents.addOrSelect(atlas, page);
            player.setItemInHand(InteractionHand.MAIN_HAND, atlas);
            TestServer.run("tick 10");
            assertTrue(MapItem.getSavedData(page, player.level()).getDecorations().containsKey(player.getName().getString()));
        });
    }
}
