/*
 * Checks the silver ink refusals: a book holding a treasure enchantment (even beside an ordinary
 * one), a book without enchantments, or no book at all gives no reference and keeps the ink.
 */
package dev.braritec.rpg.mineral;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.EnchantmentTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import org.junit.jupiter.api.Test;

class SilverInkRefusalTest {
    /**
     * refused puts two inks in the main hand and the given source in the off hand, then requires
     * that use returns FAIL, that the ink count stays at 2 and that no silvered reference is in
     * the inventory.
     */
    private static String refused(ItemStack source) {
        var player = TestServer.host().player();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FantasyMineralContent.SILVER_INK, 2));
        player.setItemInHand(InteractionHand.OFF_HAND, source);
        assertEquals(InteractionResult.FAIL, FantasyMineralContent.SILVER_INK.use(player.level(), player, InteractionHand.MAIN_HAND));
        assertEquals(2, player.getMainHandItem().getCount());
        assertEquals(0, player.getInventory().countItem(FantasyMineralContent.SILVERED_REFERENCE));
        // The output of one zero-tick run is handed back so each caller can check which refusal
        // message the player was sent.
        return TestServer.run("tick 0");
    }

    @Test
    void treasureEmptyAndNonBookSourcesAreRefused() {
        var player = TestServer.host().player();
        var registry = player.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        // The treasure enchantment is built as a standalone holder under this mod's namespace
        // instead of being fetched from the registry, so the test needs no registered enchantment
        // to be a treasure; its predicate accepts every stack.
        var treasure = new Holder.Reference<>(ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath("braritec_rpg", "ink_test_treasure")),
                new Enchantment(Component.literal("treasure"), 1, 1, stack -> true));
        // Binding the holder to EnchantmentTags.TREASURE is what makes it count as a treasure;
        // without the tag the book would be an ordinary enchanted book.
        treasure.bindTag(EnchantmentTags.TREASURE);
        // Efficiency III is stored beside the treasure, so the refusal shows that one treasure
        // entry is enough even next to an allowed enchantment.
        var stored = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        stored.set(registry.getOrThrow(Enchantments.EFFICIENCY), 3);
        stored.set(treasure, 1);
        ItemStack book = new ItemStack(Items.ENCHANTED_BOOK);
        book.set(DataComponents.STORED_ENCHANTMENTS, stored.toImmutable());
        // Clearing first lets the zero count of silvered references inside refused start from a
        // known empty inventory.
        player.getInventory().clearContent();
        try {
            // The three sources are tried in turn with the same helper; the empty book and the
            // missing book share the invalid key, so only the treasure case has its own message.
            assertTrue(refused(book).contains("mineral.braritec_rpg.silver_ink.treasure"));
            assertTrue(refused(new ItemStack(Items.ENCHANTED_BOOK)).contains("mineral.braritec_rpg.silver_ink.invalid"));
            assertTrue(refused(ItemStack.EMPTY).contains("mineral.braritec_rpg.silver_ink.invalid"));
        } finally {
            // The inventory, off hand and pending output are reset even when an assertion fails,
            // so the shared host player is left clean.
            player.getInventory().clearContent();
            player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
            TestServer.run("tick 0");
        }
    }
}
