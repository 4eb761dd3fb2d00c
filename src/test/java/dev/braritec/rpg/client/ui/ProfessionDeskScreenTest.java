/*
 * Checks the profession desk: an active profession slot picks the matching catalogue entry by
 * click, empty active slots show their numbered placeholder disabled, and confirm and cancel
 * appear only while the server shows a pending change, sending slots 53 and 52.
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
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Fills a profession-desk chest menu with named items and checks which slot each button clicks.
 */
class ProfessionDeskScreenTest {
    /**
     * The custom name becomes the button label that click and widget look up.
     */
    private static ItemStack named(Item item, String name) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        return stack;
    }

    @AfterEach
    void close() {
        closeMenu();
    }

    @Test
    void activeSlotsPickTheirEntryAndPendingChangesNeedConfirm() {
        client();
        FunctionMenus.Definition definition = FunctionMenus.ALL.stream().filter(d -> d.id().equals("profession")).findFirst().orElseThrow();
        MenuType<ChestMenu> type = FunctionMenus.type(definition);
        ChestMenu menu = type.create(221, client().player.getInventory());
        // Both slots hold an iron pickaxe under different names, so the click on the active entry
        // reaching slot 12 shows the match does not rely on the name.
        menu.getSlot(0).set(named(Items.IRON_PICKAXE, "Mineria activa"));
        menu.getSlot(12).set(named(Items.IRON_PICKAXE, "Mineria catalogo"));
        client().player.containerMenu = menu;
        Screen screen = assertInstanceOf(ProfessionDeskScreen.class, open(MenuScreens.create(type, menu, client().player.getInventory(), Component.literal("Mesa"))));
        screen.tick();
        // Active slot 2 is empty and shows its numbered placeholder, disabled.
        assertFalse(widget(screen, "function.braritec_rpg.profession_empty_slot[2]").active);
        // Slot 53 is empty, so no pending change is shown and Confirm is hidden.
        assertFalse(widget(screen, "function.braritec_rpg.confirm").visible);
        assertTrue(click(screen, "Mineria activa"));
        assertEquals("slot 221 12 0 PICKUP", lastClick());
        // An item in slot 53 stands for a pending change and brings up Confirm and Cancel after
        // the next tick.
        menu.getSlot(53).set(named(Items.PAPER, "Cambiar profesion"));
        screen.tick();
        assertTrue(click(screen, "function.braritec_rpg.confirm"));
        // Confirm is sent as slot 53 and Cancel, below, as slot 52.
        assertEquals("slot 221 53 0 PICKUP", lastClick());
        assertTrue(click(screen, "gui.cancel"));
        assertEquals("slot 221 52 0 PICKUP", lastClick());
    }
}
