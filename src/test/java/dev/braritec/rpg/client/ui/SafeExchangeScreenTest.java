/*
 * Checks the player exchange screen: before the server fills its confirm and cancel slots, cancel
 * only closes the screen and confirm stays off; once observed, the buttons take the slot names and
 * send clicks on slots 45 and 49, and the practice exchange's change-offer button sends slot 22.
 */
package dev.braritec.rpg.client.ui;

import static dev.braritec.rpg.client.BraritecRpgClientTest.click;
import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static dev.braritec.rpg.client.BraritecRpgClientTest.closeMenu;
import static dev.braritec.rpg.client.BraritecRpgClientTest.lastClick;
import static dev.braritec.rpg.client.BraritecRpgClientTest.open;
import static dev.braritec.rpg.client.BraritecRpgClientTest.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.industry.ui.FunctionMenus;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Holds the menu from the latest openExchange call, which name writes into.
 */
class SafeExchangeScreenTest {
    private ChestMenu menu;

    /**
     * Finds the definition by exact id, failing if none matches. It creates the menu under the
     * given container id and sets it as the player's open menu before the screen is built, so
     * presses are reported against that id.
     */
    private Screen openExchange(String id, int containerId) {
        client();
        FunctionMenus.Definition definition = FunctionMenus.ALL.stream().filter(d -> d.id().equals(id)).findFirst().orElseThrow();
        MenuType<ChestMenu> type = FunctionMenus.type(definition);
        menu = type.create(containerId, client().player.getInventory());
        client().player.containerMenu = menu;
        return open(MenuScreens.create(type, menu, client().player.getInventory(), Component.literal("Intercambio")));
    }

    /**
     * Fills a slot with paper carrying the given custom name. The screen takes its button labels
     * from these names, which is why the tests look buttons up by the same strings.
     */
    private void name(int slot, String name) {
        ItemStack stack = new ItemStack(Items.PAPER);
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        menu.getSlot(slot).set(stack);
    }

    @AfterEach
    void close() {
        closeMenu();
    }

    @Test
    void exchangeButtonsWaitForTheServerThenSendTheirSlots() {
        Screen screen = openExchange("exchange", 241);
        // Slots 45 and 49 are still empty, so confirm is off.
        assertFalse(widget(screen, "function.braritec_rpg.confirm_offer").active);
        // Counting sent actions around the cancel press shows that it sends nothing; it only
        // closes the screen, leaving no screen open.
        int before = client().gameMode.sent().size();
        assertTrue(click(screen, "gui.cancel"));
        assertEquals(before, client().gameMode.sent().size());
        assertNull(client().gui.screen());
        // A new menu and screen under container id 242 are needed because cancel closed the first
        // one.
        screen = openExchange("exchange", 242);
        name(45, "Aceptar trato");
        name(49, "Retirar oferta");
        // The tick lets the screen pick up the new slot names before the buttons are looked up by
        // those names.
        screen.tick();
        assertTrue(click(screen, "Aceptar trato"));
        assertEquals("slot 242 45 0 PICKUP", lastClick());
        assertTrue(click(screen, "Retirar oferta"));
        assertEquals("slot 242 49 0 PICKUP", lastClick());
    }

    @Test
    void practiceExchangeChangesItsOffer() {
        // In the practice exchange, change offer always sends slot 22, while the names on slots 18
        // and 26 give the other labels.
        Screen screen = openExchange("practice_exchange", 243);
        name(18, "Aceptar practica");
        name(26, "Salir");
        screen.tick();
        assertTrue(click(screen, "function.braritec_rpg.change_offer"));
        assertEquals("slot 243 22 0 PICKUP", lastClick());
        assertTrue(click(screen, "Aceptar practica"));
        assertEquals("slot 243 18 0 PICKUP", lastClick());
    }
}
