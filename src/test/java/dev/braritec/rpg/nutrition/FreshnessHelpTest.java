/*
 * Checks the freshness help page (explanation plus the settings and the number of fresh items
 * carried) and the fresh-provision hand-in's first gates: food that is not fresh falls through,
 * and fresh food from a creative player is held back as busy.
 */
package dev.braritec.rpg.nutrition;

import standin.host.Printed;
import dev.braritec.rpg.TestServer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FreshnessHelpTest {
    /**
     * Builds a berry porridge stack of the given count and passes it through Freshness.prepared,
     * which stamps porridge fresh, so both tests get food that the freshness checks accept.
     */
    private static ItemStack freshMeal(int count) {
        ItemStack meal = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("braritec_rpg", "berry_porridge")), count);
        return Freshness.prepared(TestServer.host().server(), meal);
    }

    @Test
    void helpCountsTheFreshItemsCarried() {
        var player = TestServer.host().player();
        try {
            // The inventory is emptied first, so the only fresh items counted are the two porridge
            // placed in slot 3. The five plain bread in slot 4 were never prepared and must not be
            // counted, so the count is 2, not 7.
            player.getInventory().clearContent();
            player.getInventory().setItem(3, freshMeal(2));
            player.getInventory().setItem(4, new ItemStack(Items.BREAD, 5));
            // The page is read as text made of translation keys followed by their bracketed
            // arguments, so the carried-fresh count shows up as the last argument, as in "...,
            // 2]".
            String page = Printed.text(FreshnessHelp.document(player));
            assertTrue(page.startsWith("help.braritec_rpg.freshness.details"), page);
            assertTrue(page.contains("freshness.braritec_rpg.current[") && page.endsWith(", 2]"), page);
        } finally {
            player.getInventory().clearContent();
            // "tick 0" returns the output gathered so far, as the second test reads its action bar
            // from it. Calling it here drops this test's output before another test runs.
            TestServer.run("tick 0");
        }
    }

    @Test
    void handInSkipsStaleFoodAndRefusesCreativePlayers() {
        var player = TestServer.host().player();
        try {
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BREAD, 3));
            // Plain bread has no freshness record, so deliver returns false and the use falls
            // through to normal handling.
            assertFalse(FreshProvisions.deliver(player, InteractionHand.MAIN_HAND));
            player.setItemInHand(InteractionHand.MAIN_HAND, freshMeal(3));
            player.setGameMode(GameType.CREATIVE);
            // Fresh porridge held by a creative player is still claimed (true, so the use goes no
            // further), but it is refused with the busy notice instead of being handed in.
            assertTrue(FreshProvisions.deliver(player, InteractionHand.MAIN_HAND));
            assertTrue(TestServer.run("tick 0").contains("actionbar: freshness.braritec_rpg.busy"));
            // All three porridge are still in the hand, so the refusal took nothing.
            assertEquals(3, player.getMainHandItem().getCount());
        } finally {
            // Survival mode and an empty hand are restored even if an assertion fails, so later
            // tests do not start in creative or holding porridge.
            player.setGameMode(GameType.SURVIVAL);
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            TestServer.run("tick 0");
        }
    }
}
