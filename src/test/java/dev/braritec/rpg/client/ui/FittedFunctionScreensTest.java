/*
 * Checks function-menu screens built on the fitted layout: the quiver's pocket buttons send menu
 * slots 4 to 7 as container clicks, and the tailoring screen keeps Confirm disabled until the
 * server has sent a reading while "next pattern" sends slot 18.
 */
package dev.braritec.rpg.client.ui;

import standin.host.Printed;
import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static dev.braritec.rpg.client.BraritecRpgClientTest.closeMenu;
import static dev.braritec.rpg.client.BraritecRpgClientTest.click;
import static dev.braritec.rpg.client.BraritecRpgClientTest.open;
import static dev.braritec.rpg.client.BraritecRpgClientTest.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.industry.ui.FunctionMenus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Opens function menus whose screens use the fitted layout and checks which container click each
 * button sends.
 */
class FittedFunctionScreensTest {
    /**
     * Looks up the definition by id, builds its chest menu under the given container id, and makes
     * it the player's open menu before creating the screen; each test uses a distinct id so its
     * sent records are easy to tell apart.
     */
    private static Screen openFunction(String id, int containerId) {
        Minecraft mc = client();
        FunctionMenus.Definition definition = FunctionMenus.ALL.stream().filter(d -> d.id().equals(id)).findFirst().orElseThrow();
        MenuType<ChestMenu> type = FunctionMenus.type(definition);
        ChestMenu menu = type.create(containerId, mc.player.getInventory());
        mc.player.containerMenu = menu;
        return open(MenuScreens.create(type, menu, mc.player.getInventory(), Component.literal("Prueba " + id)));
    }

    @AfterEach
    void close() {
        closeMenu();
    }

    @Test
    void quiverPocketButtonsSendTheirSlots() {
        // The quiver menu type must open a QuiverScreen.
        Screen screen = assertInstanceOf(QuiverScreen.class, openFunction("quiver", 91));
        screen.tick();
        // The button label is built by passing FieldworkScreen.text("pocket", 3) to Printed.text.
        assertTrue(click(screen, Printed.text(FieldworkScreen.text("pocket", 3))));
        // Pocket 3 goes out as slot 6; the header maps pockets to slots 4 to 7.
        assertEquals("slot 91 6 0 PICKUP", client().gameMode.sent().getLast());
        // Closes the screen before the after-each menu cleanup runs.
        client().setScreenAndShow(null);
    }

    @Test
    void tailoringConfirmNeedsAReadingAndNextSendsSlot18() {
        Screen screen = assertInstanceOf(TailoringScreen.class, openFunction("tailoring", 92));
        // No data has been written, so no reading exists and Confirm stays disabled.
        assertFalse(widget(screen, "textile.braritec_rpg.confirm").active);
        assertTrue(click(screen, "textile.braritec_rpg.next_pattern"));
        // "Next pattern" is sent as a PICKUP click with button 0 on slot 18 of container 92.
        assertEquals("slot 92 18 0 PICKUP", client().gameMode.sent().getLast());
        client().setScreenAndShow(null);
    }
}
