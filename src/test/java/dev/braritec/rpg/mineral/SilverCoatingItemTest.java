/*
 * Checks silver coating: the item in the other hand gets 32 silver charges and one coating is
 * used; with nothing eligible in the other hand it is refused and kept.
 */
package dev.braritec.rpg.mineral;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SilverCoatingItemTest {

    @Test
    void coatingChargesTheOtherHandOrIsRefused() {
        var player = TestServer.host().player();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FantasyMineralContent.SILVER_COATING, 2));
        player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        assertEquals(InteractionResult.FAIL, FantasyMineralContent.SILVER_COATING.use(player.level(), player, InteractionHand.MAIN_HAND));
        assertEquals(2, player.getMainHandItem().getCount());
        assertTrue(TestServer.run("tick 1").contains("actionbar: mineral.braritec_rpg.silver_coating.invalid"));
        var wand = BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("braritec_rpg", "iron_wand"));
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(wand));
        assertEquals(InteractionResult.SUCCESS_SERVER, FantasyMineralContent.SILVER_COATING.use(player.level(), player, InteractionHand.MAIN_HAND));
        assertEquals(32, MineralItemData.silverCharges(player.getOffhandItem()));
        assertEquals(1, player.getMainHandItem().getCount());
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
    }
}
