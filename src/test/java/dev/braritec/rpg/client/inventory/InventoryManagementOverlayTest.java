/*
 * Checks the sort, deposit and slot-lock buttons on a chest screen (given the screen access the
 * container-screen mixin adds): sort and deposit send their requests for the open menu, lock mode
 * turns a click on a player slot into a lock toggle for that slot and swallows it, and screens of
 * a menu that is no longer open or of function menus get nothing sent.
 */
package dev.braritec.rpg.client.inventory;

import static dev.braritec.rpg.client.BraritecRpgClientTest.click;
import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static dev.braritec.rpg.client.BraritecRpgClientTest.closeMenu;
import static dev.braritec.rpg.client.BraritecRpgClientTest.sent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.industry.ui.FunctionMenus;
import dev.braritec.rpg.network.InventoryManagementAction;
import dev.braritec.rpg.network.InventoryManagementRequestPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class InventoryManagementOverlayTest {
    /**
     * Exposes the screen's protected position and size fields through InventoryScreenAccess, which
     * the overlay reads to place its buttons.
     */
    private static final class AccessibleScreen extends ContainerScreen implements InventoryScreenAccess {
        AccessibleScreen(ChestMenu menu) {
            super(menu, Minecraft.getInstance().player.getInventory(), Component.literal("Cofre"));
        }

        @Override public int braritecRpg$left() { return leftPos; }
        @Override public int braritecRpg$top() { return topPos; }
        @Override public int braritecRpg$imageWidth() { return imageWidth; }
        @Override public int braritecRpg$imageHeight() { return imageHeight; }
    }

    private static AccessibleScreen openChest(ChestMenu menu) {
        Minecraft mc = client();
        // The menu is made the player's open menu before the screen is shown; requests carry its
        // container id, and a screen whose menu is no longer open sends nothing.
        mc.player.containerMenu = menu;
        AccessibleScreen screen = new AccessibleScreen(menu);
        mc.setScreenAndShow(screen);
        return screen;
    }

    /**
     * Finds the menu slot backed by the player's inventory at that inventory index; for index 4
     * this is not menu slot 4, which belongs to the chest.
     */
    private static Slot playerSlot(ChestMenu menu, int inventorySlot) {
        return menu.slots.stream().filter(s -> s.container == client().player.getInventory() && s.getContainerSlot() == inventorySlot).findFirst().orElseThrow();
    }

    @AfterEach
    void close() {
        // Closes the menu after each test, so the next test starts from the player's own
        // inventory.
        closeMenu();
    }

    @Test
    void sortDepositAndLockModeSendForTheOpenChest() {
        // Container id 161 is the value each request sent below must carry.
        ChestMenu menu = ChestMenu.threeRows(161, client().player.getInventory());
        AccessibleScreen screen = openChest(menu);
        // Places the overlay's buttons on the screen before any of them is clicked.
        InventoryManagementOverlay.layout(screen);
        assertTrue(click(screen, "inventory.braritec_rpg.sort_container"));
        // Sort and deposit act on the whole container, so they carry -1 instead of a slot.
        assertEquals(new InventoryManagementRequestPayload(161, InventoryManagementAction.SORT_CONTAINER, -1), sent(InventoryManagementRequestPayload.class).getLast());
        assertTrue(click(screen, "inventory.braritec_rpg.deposit_matching"));
        assertEquals(new InventoryManagementRequestPayload(161, InventoryManagementAction.DEPOSIT_MATCHING, -1), sent(InventoryManagementRequestPayload.class).getLast());
        // Before lock mode is switched on, a click on a player slot returns false and goes on to
        // normal handling.
        assertFalse(InventoryManagementClient.handleSlotClick(screen, playerSlot(menu, 4), 0, ContainerInput.PICKUP));
        assertTrue(click(screen, "inventory.braritec_rpg.lock_slots"));
        // In lock mode the same click returns true and is swallowed; the request names inventory
        // index 4, not the menu slot's index.
        assertTrue(InventoryManagementClient.handleSlotClick(screen, playerSlot(menu, 4), 0, ContainerInput.PICKUP));
        assertEquals(new InventoryManagementRequestPayload(161, InventoryManagementAction.TOGGLE_LOCK, 4), sent(InventoryManagementRequestPayload.class).getLast());
        // Chest slot 0 is swallowed too in lock mode; whether anything is sent for it is not
        // checked.
        assertTrue(InventoryManagementClient.handleSlotClick(screen, menu.getSlot(0), 0, ContainerInput.PICKUP));
    }

    @Test
    void closedMenusAndFunctionMenusSendNothing() {
        ChestMenu menu = ChestMenu.threeRows(162, client().player.getInventory());
        AccessibleScreen screen = openChest(menu);
        // The screen stays shown but the player's open menu switches back to the inventory, so the
        // chest screen no longer matches the open menu.
        client().player.containerMenu = client().player.inventoryMenu;
        int before = sent(InventoryManagementRequestPayload.class).size();
        // The click's result is ignored; only the unchanged request count matters.
        click(screen, "inventory.braritec_rpg.sort_player");
        assertEquals(before, sent(InventoryManagementRequestPayload.class).size());
        FunctionMenus.Definition definition = FunctionMenus.ALL.stream().filter(d -> d.id().equals("quiver")).findFirst().orElseThrow();
        ChestMenu function = FunctionMenus.type(definition).create(163, client().player.getInventory());
        client().player.containerMenu = function;
        // The last callback throws, so any request passed to it fails the test; install returns
        // false for the quiver's function menu.
        assertFalse(InventoryManagementOverlay.install(client(), new AccessibleScreen(function), b -> { }, () -> true, p -> { throw new AssertionError(p); }));
    }
}
