/*
 * Checks the backpack: using it opens a one-row menu whose contents are written into the held
 * stack, nested storage is refused, and the menu is valid only while the same, non-empty stack is
 * held.
 */
package dev.braritec.rpg.backpack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/**
 * The single test drives the backpack through the shared host player. It puts a fresh stack in the
 * main hand, calls use directly, and ticks once so the opened menu is reported. It then casts the
 * player's menu to ChestMenu to probe its container. The finally block closes the menu and empties
 * the inventory, so later tests on the same player start clean.
 */
class BackpackItemTest {
    @Test
    void useOpensMenuThatStoresIntoTheHeldStack() {
        var player = TestServer.host().player();
        ItemStack backpack = new ItemStack(BackpackItems.BACKPACK);
        try {
            player.setItemInHand(InteractionHand.MAIN_HAND, backpack);
            BackpackItems.BACKPACK.use(player.level(), player, InteractionHand.MAIN_HAND);
            // The output of one tick must name the backpack menu's title key; the use call's
            // return value is not checked.
            assertTrue(TestServer.run("tick 1").contains("menu: container.braritec_rpg.backpack"));
            var container = ((ChestMenu) player.containerMenu).getContainer();
            assertEquals(BackpackItem.SLOT_COUNT, container.getContainerSize());
            assertFalse(container.canPlaceItem(0, new ItemStack(BackpackItems.BACKPACK)));
            ItemStack filled = new ItemStack(Items.APPLE);
            // Even an empty CONTAINER component is enough for the container to refuse the item,
            // just as it refuses a backpack.
            filled.set(DataComponents.CONTAINER, net.minecraft.world.item.component.ItemContainerContents.EMPTY);
            assertFalse(container.canPlaceItem(0, filled));
            container.setItem(0, new ItemStack(Items.APPLE, 5));
            // Writing slot 0 shows up at once in the held stack's CONTAINER component, with the
            // count of five kept.
            assertEquals(5, backpack.get(DataComponents.CONTAINER).nonEmptyItemCopyStream().findFirst().orElseThrow().getCount());
            assertTrue(container.stillValid(player));
            // The fresh backpack has a count of one, so splitting one off leaves it empty and the
            // menu invalid.
            backpack.split(1);
            assertFalse(container.stillValid(player));
            // A copy with the same contents is a different stack, so the menu stays invalid.
            player.setItemInHand(InteractionHand.MAIN_HAND, backpack.copy());
            assertFalse(container.stillValid(player));
        } finally {
            player.closeContainer();
            player.getInventory().clearContent();
        }
    }
}
