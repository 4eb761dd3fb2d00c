/*
 * Checks the base permission panel: member rows show each role column with a tick or dash from
 * the member's mask and send that column's action when management is allowed (admin only with the
 * admin flag), and a pending action hides the rows and leaves confirm and cancel (41 and 42).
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
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.industry.ui.FunctionMenus;
import java.util.Arrays;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class BasePanelScreenTest {
    /**
     * A paper stack whose custom name and lore lines are literal texts. The panel's member rows
     * and pending action are built from these slot items.
     */
    private static ItemStack entry(String name, String... lore) {
        ItemStack stack = new ItemStack(Items.PAPER);
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        stack.set(DataComponents.LORE, new ItemLore(Arrays.stream(lore).map(line -> (Component) Component.literal(line)).toList()));
        return stack;
    }

    @AfterEach
    void close() {
        closeMenu();
    }

    @Test
    void memberRolesSendTheirColumnAndPendingActionsNeedConfirm() {
        // Called for its side effect before any menu is built. Its result is unused here.
        client();
        // Looks up the base_panel definition. orElseThrow fails the test if it is absent.
        FunctionMenus.Definition definition = FunctionMenus.ALL.stream().filter(d -> d.id().equals("base_panel")).findFirst().orElseThrow();
        MenuType<ChestMenu> type = FunctionMenus.type(definition);
        // Container id 291 is the first number in each "button 291 N" click recorded below.
        ChestMenu menu = type.create(291, client().player.getInventory());
        // Slot 1 holds member Ana with lore "5", "" and "true".
        menu.getSlot(1).set(entry("Ana", "5", "", "true"));
        // Slot 7 holds seven boolean lore lines for the panel's controls.
        menu.getSlot(7).set(entry("Control", "false", "false", "false", "false", "false", "true", "false"));
        // Makes this menu the player's open container, matching the menu the screen is created
        // with.
        client().player.containerMenu = menu;
        // MenuScreens.create must yield a BasePanelScreen for this menu type.
        Screen screen = assertInstanceOf(BasePanelScreen.class, open(MenuScreens.create(type, menu, client().player.getInventory(), Component.literal("Base"))));
        // A tick lets the screen build its rows from the slot items set above.
        screen.tick();
        // The admin column shows a tick for Ana, but its button is inactive.
        assertFalse(widget(screen, "function.braritec_rpg.base.admin ✓").active);
        // Storage shows a dash, and clicking it sends button 10.
        assertTrue(click(screen, "function.braritec_rpg.base.storage —"));
        assertEquals("button 291 10", lastClick());
        // Slot 8 holds a pending action named "Expulsar a Ana", picked up on the next tick.
        menu.getSlot(8).set(entry("Expulsar a Ana"));
        screen.tick();
        // While the action is pending, the role rows are hidden.
        assertFalse(widget(screen, "function.braritec_rpg.base.build ✓").visible);
        assertTrue(click(screen, "Expulsar a Ana"));
        // Confirming sends 41, and cancel below sends 42.
        assertEquals("button 291 41", lastClick());
        assertTrue(click(screen, "gui.cancel"));
        assertEquals("button 291 42", lastClick());
    }
}
