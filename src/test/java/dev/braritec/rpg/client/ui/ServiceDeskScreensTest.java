/*
 * Checks the bank, justice and cargo screens: their buttons stay off until the server's view is
 * loaded and allows them, the bank shows the current tab's actions (only confirm and cancel while
 * a quote is pending, justice case actions only while a case is listed), and every press is sent as a menu button encoded with the view's token.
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
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.industry.cargo.CargoMenu;
import dev.braritec.rpg.industry.finance.BankMenu;
import dev.braritec.rpg.settlement.justice.JusticeMenu;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * These menus are built directly rather than from FunctionMenus. Tests change them through
 * setData, and each tick makes the screen read the new values before widgets are checked.
 */
class ServiceDeskScreensTest {
    /**
     * Raw types let one helper take the bank, justice and cargo menu types. It sets the player's
     * open menu before creating the screen so that button presses name this menu's container id.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Screen show(MenuType type, AbstractContainerMenu menu) {
        client().player.containerMenu = menu;
        return open(MenuScreens.create(type, menu, client().player.getInventory(), Component.literal("Mesa")));
    }

    @AfterEach
    void close() {
        closeMenu();
    }

    @Test
    void bankShowsTheTabActionsAndSendsThemWithTheToken() {
        BankMenu menu = new BankMenu(191, client().player.getInventory());
        Screen screen = show(BankMenu.type(), menu);
        // Index 1 holds 2, the mask in index 5 has bits 8 and 14, and index 8 holds token 1234.
        // While index 0 is still unset, action 8 stays inactive.
        menu.setData(1, 2);
        menu.setData(5, (1 << 8) | (1 << 14));
        menu.setData(8, 1234);
        screen.tick();
        assertFalse(widget(screen, "finance.braritec_rpg.action.8").active);
        // With index 0 set to 1, action 8 is sent as button id 1234 * 32 + 8 = 39496.
        menu.setData(0, 1);
        screen.tick();
        assertTrue(click(screen, "finance.braritec_rpg.action.8"));
        assertEquals("button 191 " + (1234 * 32 + 8), lastClick());
        // Setting index 7 hides action 8, while action 14 still works and is sent as 1234 * 32 +
        // 14 = 39502.
        menu.setData(7, 1);
        screen.tick();
        assertFalse(widget(screen, "finance.braritec_rpg.action.8").visible);
        assertTrue(click(screen, "finance.braritec_rpg.action.14"));
        assertEquals("button 191 " + (1234 * 32 + 14), lastClick());
    }

    @Test
    void justiceAndCargoSendOnlyAllowedActionsWithTheirTokens() {
        JusticeMenu justice = new JusticeMenu(192, client().player.getInventory());
        Screen screen = show(JusticeMenu.type(), justice);
        // The mask allows action 6 and the token is 1000, but action 6 stays hidden until index 4
        // is set.
        justice.setData(3, 1 << 6);
        justice.setData(6, 1000);
        screen.tick();
        assertFalse(widget(screen, "justice.braritec_rpg.action.6").visible);
        justice.setData(4, 1);
        screen.tick();
        // Action 7 is not in the mask, so it is inactive.
        assertFalse(widget(screen, "justice.braritec_rpg.action.7").active);
        assertTrue(click(screen, "justice.braritec_rpg.action.6"));
        // The expected id equals 1000 * 16 + 6 = 16006.
        assertEquals("button 192 16006", lastClick());
        CargoMenu cargo = new CargoMenu(193, client().player.getInventory());
        screen = show(CargoMenu.type(), cargo);
        // Action 5 is allowed and indices 9 and 10 are set, but the action stays off until index 0
        // is 1. The expected id is the literal 640005.
        cargo.setData(11, 1 << 5);
        cargo.setData(9, 7232);
        cargo.setData(10, 1);
        screen.tick();
        assertFalse(widget(screen, "cargo.braritec_rpg.action.5").active);
        cargo.setData(0, 1);
        screen.tick();
        assertTrue(click(screen, "cargo.braritec_rpg.action.5"));
        assertEquals("button 193 640005", lastClick());
    }
}
