/*
 * Checks the supply-market price catalog (allowlisted items only, bundles for cheap blocks) and the
 * anti-xray replacement rules that hide enclosed ores behind their host stone.
 */
package dev.braritec.rpg.official;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each assertion calls the static catalog and rules classes directly, so the two tests share no
 * state beyond the host they start.
 */
class OfficialMarketRulesTest {
    @Test
    void marketSellsOnlyAllowlistedItemsWithCheapBlocksInBundles() {
        // TestServer.host() is called only for its effect before any catalog lookup, and its
        // return value is unused here.
        TestServer.host();
        // count() is the bundle size of an entry: logs sell in fours, while dirt, a cheaper block,
        // sells in sixteens.
        assertEquals(4, MarketPriceCatalog.entry(Items.OAK_LOG).count());
        assertEquals(16, MarketPriceCatalog.entry(Items.DIRT).count());
        // An item outside the allowlist has no entry at all, so the lookup returns null rather
        // than an entry with a zero count.
        assertNull(MarketPriceCatalog.entry(Items.BARRIER));
        // allows accepts a listed item in a stack of five, but refuses both an unlisted item and
        // ItemStack.EMPTY.
        assertTrue(MarketPriceCatalog.allows(new ItemStack(Items.IRON_INGOT, 5)));
        assertFalse(MarketPriceCatalog.allows(new ItemStack(Items.BARRIER)));
        assertFalse(MarketPriceCatalog.allows(ItemStack.EMPTY));
    }

    @Test
    void enclosedOresAreSentAsTheirHostBlock() {
        var level = TestServer.host().server().overworld();
        assertTrue(OfficialAntiXrayRules.isProtectedResource(Blocks.DIAMOND_ORE.defaultBlockState()));
        assertFalse(OfficialAntiXrayRules.isProtectedResource(Blocks.STONE.defaultBlockState()));
        // The one-argument replacement maps each ore to its host: a plain ore to stone, a
        // deepslate ore to deepslate, and ancient debris to netherrack.
        assertEquals(Blocks.STONE, OfficialAntiXrayRules.replacement(Blocks.IRON_ORE.defaultBlockState()).getBlock());
        assertEquals(Blocks.DEEPSLATE, OfficialAntiXrayRules.replacement(Blocks.DEEPSLATE_GOLD_ORE.defaultBlockState()).getBlock());
        assertEquals(Blocks.NETHERRACK, OfficialAntiXrayRules.replacement(Blocks.ANCIENT_DEBRIS.defaultBlockState()).getBlock());
        // Sulfur's host depends on height, so this overload also takes the level and a position.
        // The test expects deepslate at y = -5 and stone at y = 5, which puts the switch somewhere
        // between those two heights.
        assertEquals(Blocks.DEEPSLATE, OfficialAntiXrayRules.replacement(Blocks.SULFUR.defaultBlockState(), level, new BlockPos(0, -5, 0)).getBlock());
        assertEquals(Blocks.STONE, OfficialAntiXrayRules.replacement(Blocks.SULFUR.defaultBlockState(), level, new BlockPos(0, 5, 0)).getBlock());
        var dirt = Blocks.DIRT.defaultBlockState();
        // A block that is not a protected resource comes back as the very same state object, which
        // is why this uses assertSame.
        assertSame(dirt, OfficialAntiXrayRules.replacement(dirt));
    }
}
