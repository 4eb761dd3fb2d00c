/*
 * Checks silver coating: the item in the other hand gets 32 silver charges and one coating is
 * used; with nothing eligible in the other hand it is refused and kept.
 */
package dev.braritec.rpg.mineral;

import dev.braritec.rpg.TestServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SilverCoatingItemTest {

    @Test
    void coatingChargesTheOtherHandOrIsRefused() {
        var player = TestServer.host().player();
        player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        TestServer.run("hold braritec_rpg:silver_coating 2");
        assertTrue(TestServer.run("use").contains("actionbar: mineral.braritec_rpg.silver_coating.invalid"));
        assertEquals(2, player.getMainHandItem().getCount());
        // The wand goes to the off hand as the player swaps hands, then the coating is used on it.
        TestServer.run("hold braritec_rpg:iron_wand");
        TestServer.run("swap");
        TestServer.run("hold braritec_rpg:silver_coating 2");
        TestServer.run("use");
        assertEquals(32, MineralItemData.silverCharges(player.getOffhandItem()));
        assertEquals(1, player.getMainHandItem().getCount());
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
    }
}
