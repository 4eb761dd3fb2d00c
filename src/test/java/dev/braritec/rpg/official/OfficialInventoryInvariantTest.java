/*
 * Checks the inventory duplication invariant: moving items between guarded containers passes,
 * while a transaction that creates items or throws is rolled back with a notice.
 */
package dev.braritec.rpg.official;

import dev.braritec.rpg.TestServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OfficialInventoryInvariantTest {
    @Test
    void movesPassButCreatedItemsAndFailuresRollBack() {
        ServerPlayer player = TestServer.host().player();
        // Both containers are passed to every run, so items moved between them keep the combined
        // totals unchanged.
        SimpleContainer a = new SimpleContainer(3), b = new SimpleContainer(3);
        a.setItem(0, new ItemStack(Items.DIAMOND, 4));
        // Moving all 4 diamonds from a's slot 0 to b's slot 1 keeps the total at 4, so the run
        // returns true and the move stays.
        assertTrue(OfficialInventoryInvariant.run(player, "move", List.of(a, b), () -> b.setItem(1, a.removeItem(0, 4))));
        assertEquals(4, b.getItem(1).getCount());
        // Creating 4 diamonds from nothing would raise the total from 4 to 8, so the run returns
        // false and a's slot 2 is restored to empty.
        assertFalse(OfficialInventoryInvariant.run(player, "dupe", List.of(a, b), () -> a.setItem(2, new ItemStack(Items.DIAMOND, 4))));
        assertTrue(a.getItem(2).isEmpty());
        // The exception does not escape run, which returns false, and the 2 diamonds taken before
        // the throw are put back, so b's slot 1 holds 4 again.
        assertFalse(OfficialInventoryInvariant.run(player, "crash", List.of(a, b), () -> { b.removeItem(1, 2); throw new IllegalStateException("x"); }));
        assertEquals(4, b.getItem(1).getCount());
        // The rollback notice reaches the player's output on the next tick.
        assertTrue(TestServer.run("tick 1").contains("security.braritec_rpg.inventory_rollback"));
    }
}
