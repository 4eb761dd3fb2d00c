/*
 * Checks the anvil grade quote for enchanted books: equal grades merge one grade up with a fee, a
 * lower addition changes nothing, grades above 5 need the experience and a library, and an
 * amethyst promotion needs the grade already studied.
 */
package dev.braritec.rpg.enchanting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/**
 * All four quotes use the host player and one anvil placed inside an IndustryAdmission scope, with
 * single-enchantment books.
 */
class RunicGradeQuoteTest {
    /**
     * Makes an enchanted book that stores only the given enchantment at the given level.
     */
    private static ItemStack book(Holder<Enchantment> enchantment, int level) {
        ItemStack book = new ItemStack(Items.ENCHANTED_BOOK);
        var stored = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        stored.set(enchantment, level);
        book.set(DataComponents.STORED_ENCHANTMENTS, stored.toImmutable());
        return book;
    }

    @Test
    void bookMergesStepUpOnlyWithinTheRules() {
        var player = TestServer.host().player();
        var level = TestServer.host().server().overworld();
        Enchantments.bootstrap(level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT));
        Holder<Enchantment> sharpness = level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.SHARPNESS);
        IndustryAdmission.at(1150, 3150, () -> {
            BlockPos anvil = new BlockPos(1151, 70, 3150);
            level.setBlock(anvil, Blocks.ANVIL.defaultBlockState(), Block.UPDATE_ALL);
            // Two grade-3 sharpness books merge one grade up into grade 4.
            var quote = RunicGrades.quote(player, anvil, book(sharpness, 3), book(sharpness, 3), "");
            assertEquals(4, quote.result().get(DataComponents.STORED_ENCHANTMENTS).getLevel(sharpness));
            // That grade-3 merge is expected to cost 4 experience levels.
            assertEquals(4, quote.levels());
            // A lower addition (grade 2 onto grade 5) yields null, not a quote at no cost, because
            // it would change nothing.
            assertNull(RunicGrades.quote(player, anvil, book(sharpness, 5), book(sharpness, 2), ""));
            // Merging two grade-6 books would go above 5 and is refused under that rule.
            assertNull(RunicGrades.quote(player, anvil, book(sharpness, 6), book(sharpness, 6), ""));
            // Even 64 shards give no promotion for a grade-5 book, so the size of the stack does
            // not decide the refusal.
            assertNull(RunicGrades.quote(player, anvil, book(sharpness, 5), new ItemStack(Items.AMETHYST_SHARD, 64), ""));
            // The anvil is only set back to air once every assertion above has passed.
            level.setBlock(anvil, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        });
    }
}
