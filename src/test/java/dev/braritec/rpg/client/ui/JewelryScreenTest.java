/*
 * Checks the jewelry screen: Confirm stays disabled until the preview is ready, then sends button
 * 0 (Cancel sends 1); an "already" status relabels Confirm as closing without change; and the
 * screen closes when the player's open menu is no longer its menu.
 */
package dev.braritec.rpg.client.ui;

import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static dev.braritec.rpg.client.BraritecRpgClientTest.closeMenu;
import static dev.braritec.rpg.client.BraritecRpgClientTest.click;
import static dev.braritec.rpg.client.BraritecRpgClientTest.open;
import static dev.braritec.rpg.client.BraritecRpgClientTest.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.industry.jewelry.JewelryMenu;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Opens JewelryMenu screens and drives them through the static menu field.
 */
class JewelryScreenTest {
    /**
     * Shared with the tests so they can write to the menu behind the opened screen; each
     * openJewelry call replaces it.
     */
    private static JewelryMenu menu;

    private static Screen openJewelry() {
        Minecraft mc = client();
        menu = new JewelryMenu(81, mc.player.getInventory());
        mc.player.containerMenu = menu;
        // Fails unless the jewelry menu type opens a JewelryScreen, then shows that screen.
        return open(assertInstanceOf(JewelryScreen.class, MenuScreens.create(JewelryMenu.type(), menu, mc.player.getInventory(), Component.literal("Joyero"))));
    }

    @AfterEach
    void close() {
        closeMenu();
    }

    @Test
    void confirmWaitsForThePreviewThenSendsItsButton() {
        Screen screen = openJewelry();
        // Nothing is in the menu yet, so Confirm is disabled.
        assertFalse(widget(screen, "jewelry.braritec_rpg.confirm").active);
        // With a gold ingot in slot 0 and data 14 at 1, the preview counts as ready.
        menu.getSlot(0).set(new ItemStack(Items.GOLD_INGOT));
        menu.setData(14, 1);
        screen.tick();
        assertTrue(click(screen, "jewelry.braritec_rpg.confirm"));
        assertEquals("button 81 0", client().gameMode.sent().getLast());
        assertTrue(click(screen, "gui.cancel"));
        // Cancel uses the vanilla "gui.cancel" label and is sent as button 1.
        assertEquals("button 81 1", client().gameMode.sent().getLast());
        // Data 11 set to 4 puts the screen in the status that relabels Confirm as closing without
        // change, and that button stays active.
        menu.setData(11, 4);
        screen.tick();
        assertTrue(widget(screen, "jewelry.braritec_rpg.close_no_change").active);
        // Closes the screen before the after-each menu cleanup runs.
        client().setScreenAndShow(null);
    }

    @Test
    void screenClosesOnceItsMenuIsNoLongerOpen() {
        Screen screen = openJewelry();
        // Swaps in the player's inventory menu, so the open menu no longer matches the screen's
        // menu.
        client().player.containerMenu = client().player.inventoryMenu;
        screen.tick();
        // A single tick is enough for the screen to notice the mismatch and close itself.
        assertNull(client().gui.screen());
    }
}
