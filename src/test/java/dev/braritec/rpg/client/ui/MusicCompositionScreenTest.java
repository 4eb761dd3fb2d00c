/*
 * Checks the bard composition sequencer: a step press writes its cell (flag 0), the erase control
 * switches steps to erasing (flag 1) without sending anything itself, another control ends erase
 * mode, button 3 on a step always erases, and publish stays off until the server offers it.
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

import dev.braritec.rpg.industry.ui.FunctionMenus;
import java.util.List;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Fills a bard-composer chest menu and steps through write, erase and override cases by comparing
 * each sent click.
 */
class MusicCompositionScreenTest {
    /**
     * Sends the click through the screen at the widget's centre, so the screen's own dispatch
     * handles it, including mouse buttons other than 0.
     */
    private static void press(Screen screen, AbstractWidget widget, int button) {
        screen.mouseClicked(new MouseButtonEvent(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0, new MouseButtonInfo(button, 0)), false);
    }

    @AfterEach
    void close() {
        closeMenu();
    }

    @Test
    void stepsWriteOrEraseFollowingTheEraseControl() {
        // client() runs before the FunctionMenus lookup so the shared client exists first.
        client();
        FunctionMenus.Definition definition = FunctionMenus.ALL.stream().filter(d -> d.id().equals("bard_composer")).findFirst().orElseThrow();
        MenuType<ChestMenu> type = FunctionMenus.type(definition);
        ChestMenu menu = type.create(251, client().player.getInventory());
        // Note blocks go in slots 0, 1, 2 and 16 before the screen opens.
        for (int slot : new int[] {0, 1, 2, 16}) menu.getSlot(slot).set(new ItemStack(Items.NOTE_BLOCK));
        client().player.containerMenu = menu;
        Screen screen = open(MenuScreens.create(type, menu, client().player.getInventory(), Component.literal("Partitura")));
        screen.tick();
        // Entry buttons in children order; index 2 is the erase control and index 1 another
        // control, as the sent clicks below show.
        List<AbstractWidget> controls = screen.children().stream().filter(FunctionEntryButton.class::isInstance).map(AbstractWidget.class::cast).toList();
        assertTrue(click(screen, "3"));
        // In write mode, step "3" is sent as slot 12 with flag 0 in the button field.
        assertEquals("slot 251 12 0 PICKUP", lastClick());
        int before = client().gameMode.sent().size();
        press(screen, controls.get(2), 0);
        // Pressing the erase control leaves the number of sent records unchanged, so it sends
        // nothing.
        assertEquals(before, client().gameMode.sent().size());
        assertTrue(click(screen, "3"));
        // In erase mode, the same step is sent with flag 1.
        assertEquals("slot 251 12 1 PICKUP", lastClick());
        press(screen, controls.get(1), 0);
        // The other control sends its own slot, 1, and ends erase mode.
        assertEquals("slot 251 1 0 PICKUP", lastClick());
        assertTrue(click(screen, "3"));
        // Step "3" is back to flag 0.
        assertEquals("slot 251 12 0 PICKUP", lastClick());
        press(screen, widget(screen, "5"), 3);
        // Mouse button 3 on step "5" sends slot 19 with flag 1, with erase mode off.
        assertEquals("slot 251 19 1 PICKUP", lastClick());
        // The server has offered nothing, so publish stays disabled.
        assertFalse(widget(screen, "function.braritec_rpg.publish_score").active);
    }
}
