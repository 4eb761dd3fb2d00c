/*
 * Checks the knowledge enchanting table: offers come from enchanted books in a chiseled bookshelf
 * reached through an open gap, at the highest level the table's power allows; a blocked gap, a plain
 * book or a non-enchantable target gives none, and ordinary offers consume nothing.
 */
package dev.braritec.rpg.enchanting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantable;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChiseledBookShelfBlockEntity;
import org.junit.jupiter.api.Test;

class EnchantingKnowledgeOffersTest {
    /**
     * Puts the enchantment in STORED_ENCHANTMENTS, the component enchanted books carry, rather
     * than applying it to the book itself.
     */
    private static ItemStack book(Holder<Enchantment> enchantment, int level) {
        ItemStack book = new ItemStack(Items.ENCHANTED_BOOK);
        var stored = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        stored.set(enchantment, level);
        book.set(DataComponents.STORED_ENCHANTMENTS, stored.toImmutable());
        return book;
    }

    @Test
    void shelfBooksBecomeOffersWithinTheTablePower() {
        // Before any lookup, air is bound to the enchantment power transmitter tag, so the empty
        // gap between table and shelf counts as open; the enchantment registry is then
        // bootstrapped so SHARPNESS can be looked up.
        var level = TestServer.host().server().overworld();
        ((Holder.Reference<Block>) BuiltInRegistries.BLOCK.wrapAsHolder(Blocks.AIR)).bindTag(BlockTags.ENCHANTMENT_POWER_TRANSMITTER);
        Enchantments.bootstrap(level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT));
        Holder<Enchantment> sharpness = level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.SHARPNESS);
        // The shelf is two blocks east of the table and the gap block is the one between them; all
        // three are reset to air in finally.
        BlockPos table = new BlockPos(1100, 70, 3100), shelf = table.offset(2, 0, 0), gap = table.offset(1, 0, 0);
        ItemStack sword = new ItemStack(Items.DIAMOND_SWORD);
        // An enchantable value of 10 makes the diamond sword a valid target for offers.
        sword.set(DataComponents.ENCHANTABLE, new Enchantable(10));
        try {
            level.setBlock(table, Blocks.ENCHANTING_TABLE.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(shelf, Blocks.CHISELED_BOOKSHELF.defaultBlockState(), Block.UPDATE_ALL);
            var books = (ChiseledBookShelfBlockEntity) level.getBlockEntity(shelf);
            books.setItem(0, book(sharpness, 1));
            books.setItem(1, book(sharpness, 3));
            var offers = EnchantingKnowledgeService.offers(level, table, sword);
            assertEquals(1, offers.size());
            assertEquals(1, offers.getFirst().level());
            // The offer records the shelf it came from, which consumeTreasureReference uses to
            // find the book.
            assertEquals(shelf, offers.getFirst().shelfPos());
            // The call reports true, yet slot 0 still holds one book afterwards, because an
            // ordinary offer consumes nothing.
            assertTrue(EnchantingKnowledgeService.consumeTreasureReference(level, offers.getFirst()));
            assertEquals(1, books.getItem(0).getCount());
            // A plain book and a stick are both checked against the same shelf; neither gets an
            // offer.
            assertTrue(EnchantingKnowledgeService.offers(level, table, new ItemStack(Items.BOOK)).isEmpty());
            assertTrue(EnchantingKnowledgeService.offers(level, table, new ItemStack(Items.STICK)).isEmpty());
            // Filling the gap with stone breaks the path from table to shelf, so the sword that
            // had an offer above now gets none.
            level.setBlock(gap, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            assertTrue(EnchantingKnowledgeService.offers(level, table, sword).isEmpty());
        } finally {
            for (BlockPos pos : new BlockPos[] {table, shelf, gap}) level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }
}
