/*
 * Checks the faction screen: nothing works until the view is loaded; the service view's begin
 * needs an idle, clear status and sends action 0; the council view hides service actions and
 * enables each council action only with its own flag.
 */
package dev.braritec.rpg.client.ui;

import static dev.braritec.rpg.client.BraritecRpgClientTest.click;
import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static dev.braritec.rpg.client.BraritecRpgClientTest.closeMenu;
import static dev.braritec.rpg.client.BraritecRpgClientTest.open;
import static dev.braritec.rpg.client.BraritecRpgClientTest.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.settlement.faction.FactionMenu;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Drives a real FactionMenu by writing its data slots directly, and ticks the screen after each
 * change before checking any widget.
 */
class FactionScreenTest {
    @AfterEach
    void close() {
        // Closes the menu after each test so the next test starts with no menu open.
        closeMenu();
    }

    @Test
    void serviceAndCouncilActionsFollowTheirFlags() {
        FactionMenu menu = new FactionMenu(301, client().player.getInventory());
        // The screen belongs to this menu only while the player's open container menu is this
        // menu; JewelryScreenTest shows the screen closes once that stops being true.
        client().player.containerMenu = menu;
        Screen screen = open(MenuScreens.create(FactionMenu.type(), menu, client().player.getInventory(), Component.literal("Faccion")));
        screen.tick();
        // Nothing has been written to the menu yet, so begin is disabled.
        assertFalse(widget(screen, "faction.braritec_rpg.service.begin").active);
        menu.setData(15, 1);
        // Data 15 is set to 1, but data 5 is 3, so begin stays disabled; only clearing data 5 to 0
        // enables it.
        menu.setData(5, 3);
        screen.tick();
        assertFalse(widget(screen, "faction.braritec_rpg.service.begin").active);
        menu.setData(5, 0);
        screen.tick();
        assertTrue(click(screen, "faction.braritec_rpg.service.begin"));
        // Each sent record reads "button <container id> <button id>", so here container 301 gets
        // button 0.
        assertEquals("button 301 0", client().gameMode.sent().getLast());
        // Data 0 set to 1 switches to the council view, which hides begin; data 4 set to 1 enables
        // confirm alone, while publish's flag stays unset.
        menu.setData(0, 1);
        menu.setData(4, 1);
        screen.tick();
        assertFalse(widget(screen, "faction.braritec_rpg.service.begin").visible);
        assertFalse(widget(screen, "faction.braritec_rpg.council.publish").active);
        assertTrue(click(screen, "faction.braritec_rpg.council.confirm"));
        // Confirm is sent as button 13 of container 301.
        assertEquals("button 301 13", client().gameMode.sent().getLast());
    }
}
