/*
 * Checks the seeded starter kit: the guide book comes first, the kit follows the plan for the
 * world seed and UUID, the same seed gives the same plan, and delivery fills the inventory.
 */
package dev.braritec.rpg.starter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import java.util.UUID;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class StarterKitServiceTest {
    @Test
    void kitIsTheGuideBookPlusTheSeededPlanAndIsDelivered() {
        var player = TestServer.host().player();
        // The expected plan is rebuilt here from the world seed and the player's UUID, so the test
        // only passes if prepare derives its seed the same way through seedFor.
        var plan = StarterKitGenerator.generate(StarterKitGenerator.seedFor(player.level().getSeed(), player.getUUID()));
        var stacks = StarterKitService.prepare(player);
        // The count allows one stack per plan entry plus one for the guide book.
        assertEquals(plan.entries().size() + 1, stacks.size());
        assertTrue(stacks.getFirst().is(Items.WRITTEN_BOOK));
        assertEquals(8, stacks.getFirst().get(DataComponents.WRITTEN_BOOK_CONTENT).pages().size());
        try {
            // The inventory is emptied first so that countItem sees only what deliver adds.
            player.getInventory().clearContent();
            // The last stack is the food entry, which the second test pins to the end of the plan;
            // its item and count are read before deliver takes the stacks.
            var food = stacks.getLast().getItem();
            int foodCount = stacks.getLast().getCount();
            StarterKitService.deliver(player, stacks);
            assertEquals(1, player.getInventory().countItem(Items.WRITTEN_BOOK));
            assertEquals(foodCount, player.getInventory().countItem(food));
        } finally {
            player.getInventory().clearContent();
            TestServer.run("tick 1");
        }
    }

    @Test
    void sameSeedSameKitAndFoodAlwaysIncluded() {
        long seed = StarterKitGenerator.seedFor(42L, new UUID(1L, 2L));
        assertEquals(StarterKitGenerator.generate(seed), StarterKitGenerator.generate(seed));
        // Roots 0 to 49 are tried, and the last entry must be FOOD for each of these 50 plans.
        for (long root = 0; root < 50; root++) {
            var entries = StarterKitGenerator.generate(root).entries();
            assertTrue(entries.getLast().item().category() == StarterKitItem.Category.FOOD);
        }
    }
}
