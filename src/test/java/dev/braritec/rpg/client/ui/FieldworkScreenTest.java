/*
 * Checks the generic fieldwork catalogue (echo survey): records and actions are listed on their
 * own tabs, the search keeps only matching rows, a chosen action is applied as a click on its
 * slot, and a chosen record offers no apply button.
 */
package dev.braritec.rpg.client.ui;

import static dev.braritec.rpg.client.BraritecRpgClientTest.click;
import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static dev.braritec.rpg.client.BraritecRpgClientTest.closeMenu;
import static dev.braritec.rpg.client.BraritecRpgClientTest.open;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.industry.ui.FunctionMenus;
import java.util.List;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Builds an echo-survey chest menu with named paper in chosen slots, then drives the catalogue
 * screen through its tabs, search box and buttons.
 */
class FieldworkScreenTest {
    /**
     * The custom name becomes the row label, and rows and press match on that label.
     */
    private static ItemStack named(String name) {
        ItemStack stack = new ItemStack(Items.PAPER);
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        return stack;
    }

    /**
     * Only visible FunctionEntryButton rows count, so rows hidden by the other tab or by the
     * search are left out.
     */
    private static List<String> rows(Screen screen) {
        return screen.children().stream().filter(FunctionEntryButton.class::isInstance).map(FunctionEntryButton.class::cast)
                .filter(b -> b.visible).map(b -> b.getMessage().getString()).toList();
    }

    /**
     * With row true this picks a catalogue entry; with row false it picks a plain Button that is
     * not an entry, such as the apply button showing the same label; orElseThrow fails the test if
     * no visible widget matches.
     */
    private static void press(Screen screen, boolean row, String label) {
        AbstractWidget widget = screen.children().stream().filter(w -> w instanceof Button && w instanceof FunctionEntryButton == row)
                .map(AbstractWidget.class::cast).filter(w -> w.visible && w.getMessage().getString().equals(label)).findFirst().orElseThrow();
        // Clicks with mouse button 0 at 2 pixels inside the widget's top-left corner, so the point
        // falls within its bounds; the widget is called directly rather than through the screen.
        widget.mouseClicked(new MouseButtonEvent(widget.getX() + 2, widget.getY() + 2, new MouseButtonInfo(0, 0)), false);
    }

    @AfterEach
    void close() {
        closeMenu();
    }

    @Test
    void tabsSearchAndApplyFollowTheCatalogue() {
        // client() runs before the FunctionMenus lookup, so the shared client exists before the
        // menu type is used.
        client();
        FunctionMenus.Definition definition = FunctionMenus.ALL.stream().filter(d -> d.id().equals("echo")).findFirst().orElseThrow();
        MenuType<ChestMenu> type = FunctionMenus.type(definition);
        ChestMenu menu = type.create(211, client().player.getInventory());
        // Slot 5 ends up on the records tab, and slots 19 and 21 on the actions tab.
        menu.getSlot(5).set(named("Registro antiguo"));
        menu.getSlot(19).set(named("Escuchar eco"));
        menu.getSlot(21).set(named("Marcar eco"));
        client().player.containerMenu = menu;
        // assertInstanceOf returns the opened screen, so the echo menu type must open a
        // FieldworkScreen.
        Screen screen = assertInstanceOf(FieldworkScreen.class, open(MenuScreens.create(type, menu, client().player.getInventory(), Component.literal("Eco"))));
        // The records tab is shown first, so only the slot 5 record is listed.
        assertEquals(List.of("Registro antiguo"), rows(screen));
        assertTrue(click(screen, "function.braritec_rpg.actions"));
        // The result is sorted, so the listing order of the two actions is not part of the check.
        assertEquals(List.of("Escuchar eco", "Marcar eco"), rows(screen).stream().sorted().toList());
        // The lowercase query "marcar" keeps "Marcar eco", so the search ignores case.
        screen.children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast).findFirst().orElseThrow().setValue("marcar");
        assertEquals(List.of("Marcar eco"), rows(screen));
        // The first press selects the row; the second presses the apply button that then carries
        // the row's label.
        press(screen, true, "Marcar eco");
        press(screen, false, "Marcar eco");
        // The apply click is sent as "slot <container> <slot> <button> <type>": container 211,
        // slot 21, button 0, PICKUP.
        assertEquals("slot 211 21 0 PICKUP", client().gameMode.sent().getLast());
        assertTrue(click(screen, "function.braritec_rpg.records"));
        // The query "marcar" would hide "Registro antiguo", so the search is cleared before that
        // row is pressed.
        screen.children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast).findFirst().orElseThrow().setValue("");
        press(screen, true, "Registro antiguo");
        // After a record is chosen, no visible non-entry button carries its label, so records get
        // no apply button.
        assertFalse(screen.children().stream().filter(w -> w instanceof Button && !(w instanceof FunctionEntryButton))
                .map(Button.class::cast).anyMatch(b -> b.visible && b.getMessage().getString().equals("Registro antiguo")));
    }
}
