/*
 * Checks silver ink on an enchanted book in the other hand: it makes a silvered reference carrying
 * the book's enchantments, keeps the book and uses one ink.
 */
package dev.braritec.rpg.mineral;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SilverInkItemTest {

    @Test
    void inkCopiesABooksEnchantmentsOntoAReference() {
        var player = TestServer.host().player();
        // The enchantment lookup comes from the player's own level, so the holders placed on the
        // book are the same ones the ink code will read.
        var registry = player.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        Enchantments.bootstrap(registry);
        // The book stores Efficiency III in STORED_ENCHANTMENTS, the component an enchanted book
        // carries; the same mutable set is made immutable again later as the expected value.
        var enchantments = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        enchantments.set(registry.getOrThrow(Enchantments.EFFICIENCY), 3);
        ItemStack book = new ItemStack(Items.ENCHANTED_BOOK);
        book.set(DataComponents.STORED_ENCHANTMENTS, enchantments.toImmutable());
        // The inventory is emptied first so that the slot scan below can only find a reference
        // created by this use.
        player.getInventory().clearContent();
        try {
            // Two inks are held so that one use shows up as a count going from 2 to 1.
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FantasyMineralContent.SILVER_INK, 2));
            player.setItemInHand(InteractionHand.OFF_HAND, book);
            assertEquals(InteractionResult.SUCCESS_SERVER, FantasyMineralContent.SILVER_INK.use(player.level(), player, InteractionHand.MAIN_HAND));
            assertEquals(1, player.getMainHandItem().getCount());
            // The off hand must still hold the enchanted book, showing the source is kept and not
            // consumed.
            assertTrue(player.getOffhandItem().is(Items.ENCHANTED_BOOK));
            ItemStack reference = ItemStack.EMPTY;
            // The reference has no fixed slot, so every slot is scanned and the last match wins;
            // if none matches, reference stays EMPTY and the equality check below fails.
            for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++)
                if (player.getInventory().getItem(slot).is(FantasyMineralContent.SILVERED_REFERENCE)) reference = player.getInventory().getItem(slot);
            assertEquals(enchantments.toImmutable(), reference.get(DataComponents.STORED_ENCHANTMENTS));
            // The confirmation message is not returned by use; it is read from the text output of
            // a zero-tick run afterwards.
            assertTrue(TestServer.run("tick 0").contains("actionbar: mineral.braritec_rpg.silver_ink.created"));
        } finally {
            // Cleanup runs even when an assertion fails, so the created reference and the book do
            // not remain on the shared host player for later tests.
            player.getInventory().clearContent();
            player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
            TestServer.run("tick 0");
        }
    }
}
