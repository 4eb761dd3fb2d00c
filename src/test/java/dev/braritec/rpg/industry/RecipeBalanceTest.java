/*
 * Checks the bundled workstation table (RecipeBalance.required), the smithing tier rules (result
 * rule, neighbouring bench tier) and the craft-only item list.
 */
package dev.braritec.rpg.industry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import org.junit.jupiter.api.Test;

class RecipeBalanceTest {
    /* Listed items give their tier; unlisted items give -1. */
    @Test
    void workstationTableTiers() {
        assertEquals(2, RecipeBalance.required(new ItemStack(Items.CROSSBOW)));
        assertEquals(3, RecipeBalance.required(new ItemStack(Items.IRON_CHESTPLATE)));
        assertEquals(7, RecipeBalance.required(new ItemStack(Items.NETHERITE_SWORD)));
        assertEquals(-1, RecipeBalance.required(new ItemStack(Items.STICK)));
    }

    /* Smithing needs nothing for an empty result or an unchanged base, else the result's bench tier. */
    @Test
    void smithingRequired() {
        ItemStack base = new ItemStack(Items.DIAMOND_SWORD);
        ItemStack ingot = new ItemStack(Items.NETHERITE_INGOT);
        assertEquals(0, RecipeBalance.smithingRequired(base, ingot, ItemStack.EMPTY));
        assertEquals(0, RecipeBalance.smithingRequired(base, ingot, new ItemStack(Items.DIAMOND_SWORD)));
        assertEquals(7, RecipeBalance.smithingRequired(base, ingot, new ItemStack(Items.NETHERITE_SWORD)));
    }

    /* Smithing tables and crafters take the highest bench tier among their six neighbours. */
    @Test
    void adjacentBenchTier() {
        ServerLevel level = TestServer.host().server().overworld();
        BlockPos table = new BlockPos(4100, 70, 4100);
        assertEquals(0, RecipeBalance.adjacentTier(level, table));
        level.setBlock(table.above(), BuiltInRegistries.BLOCK.getValue(IndustryCatalog.id("steel_crafting_table")).defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(table.east(), BuiltInRegistries.BLOCK.getValue(IndustryCatalog.id("bronze_crafting_table")).defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(table.north(2), BuiltInRegistries.BLOCK.getValue(IndustryCatalog.id("netherite_crafting_table")).defaultBlockState(), Block.UPDATE_ALL);
        assertEquals(4, RecipeBalance.adjacentTier(level, table));
    }

    /* Gated results and the fixed End items are craft-only; ordinary items are not. */
    @Test
    void craftOnly() {
        assertTrue(RecipeBalance.craftOnly(new ItemStack(Items.IRON_SWORD)));
        assertTrue(RecipeBalance.craftOnly(new ItemStack(Items.ELYTRA)));
        assertTrue(RecipeBalance.craftOnly(new ItemStack(Items.SHULKER_SHELL)));
        assertFalse(RecipeBalance.craftOnly(new ItemStack(Items.STICK)));
    }
}
