/*
 * Checks the bench tier gate on crafting results (BenchRules.permits/required), the per-thread
 * bench context, the name rules for mod items and the bench lines BenchRules.tooltip adds to item tooltips.
 */
package dev.braritec.rpg.industry;

import standin.host.Printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractCraftingMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class BenchRulesTest {
    private static final class Bench extends AbstractCraftingMenu implements BenchRules.Access {
        private final int tier;

        Bench(int tier, ItemStack... grid) {
            super(MenuType.CRAFTING, 1, 3, 3);
            this.tier = tier;
            addCraftingGridSlots(0, 0);
            for (int i = 0; i < grid.length; i++) getCraftSlots().setItem(i, grid[i]);
        }

        @Override
        public int forest$benchTier() {
            return tier;
        }
    }

    private static ItemStack stack(String id) {
        return new ItemStack(BuiltInRegistries.ITEM.getValue(IndustryCatalog.id(id)));
    }

    private static List<String> tooltip(ItemStack stack) {
        List<Component> lines = new ArrayList<>();
        BenchRules.tooltip(stack, lines);
        return lines.stream().map(Printed::text).toList();
    }

    /* A result listed at tier 5 is taken only at a bench of tier 5 or more; tier-0 results pass anywhere. */
    @Test
    void resultNeedsBenchTier() {
        ItemStack sword = new ItemStack(Items.DIAMOND_SWORD);
        assertEquals(5, BenchRules.required(sword));
        assertTrue(BenchRules.permits(new Bench(5), sword));
        assertFalse(BenchRules.permits(new Bench(4), sword));
        assertFalse(BenchRules.permits(new AbstractCraftingMenu(MenuType.CRAFTING, 1, 3, 3), sword));
        assertTrue(BenchRules.permits(new Bench(0), new ItemStack(Items.STICK)));
    }

    /* A single result whose item already lies in the grid passes below its tier; two of them do not. */
    @Test
    void sameItemInGridPassesOnlyForOneResult() {
        Bench bench = new Bench(1, new ItemStack(Items.DIAMOND_SWORD));
        assertTrue(BenchRules.permits(bench, new ItemStack(Items.DIAMOND_SWORD)));
        assertFalse(BenchRules.permits(bench, new ItemStack(Items.DIAMOND_SWORD, 2)));
        assertFalse(BenchRules.permits(bench, new ItemStack(Items.IRON_SWORD)));
    }

    /* Mod items fall to the name rules: steel and obsidian gear are gated, base stock and benches are not. */
    @Test
    void modItemNameRules() {
        TestServer.host();
        assertEquals(3, BenchRules.required(stack("steel_sword")));
        assertEquals(0, BenchRules.required(stack("steel_ingot")));
        assertEquals(5, BenchRules.required(stack("obsidian_chestplate")));
        assertEquals(0, BenchRules.required(stack("obsidian_plate")));
        assertEquals(5, BenchRules.required(stack("starsteel_ingot")));
        assertEquals(0, BenchRules.required(stack("iron_crafting_table")));
    }

    /* The bench context is per thread and context(0) clears it. */
    @Test
    void contextTierIsPerThread() {
        BenchRules.context(4);
        assertEquals(4, BenchRules.current());
        assertEquals(0, CompletableFuture.supplyAsync(BenchRules::current).join());
        BenchRules.context(0);
        assertEquals(0, BenchRules.current());
    }

    /* Tooltips name the bench a gated item needs, the lead and smithing-table notes and ladder speed. */
    @Test
    void tooltipNamesRequiredBench() {
        TestServer.host();
        List<String> sword = tooltip(new ItemStack(Items.IRON_SWORD));
        assertTrue(sword.contains("industry.braritec_rpg.requires[block.braritec_rpg.iron_crafting_table]"), sword::toString);
        assertTrue(tooltip(new ItemStack(Items.STICK)).isEmpty());
        assertTrue(tooltip(new ItemStack(Items.LEAD)).contains("rope.braritec_rpg.tooltip"));
        assertTrue(tooltip(new ItemStack(Items.SMITHING_TABLE)).contains("industry.braritec_rpg.adjacent"));
        List<String> ladder = tooltip(stack("netherite_ladder"));
        assertTrue(ladder.contains("infrastructure.braritec_rpg.ladder[190]"), ladder::toString);
    }
}
