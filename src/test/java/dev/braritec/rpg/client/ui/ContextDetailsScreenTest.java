/*
 * Checks the details window: a long text is paged with previous/next enabled only where a page
 * exists, Done returns to a still-valid parent, and a window over a container screen whose menu
 * is no longer open closes instead of going back.
 */
package dev.braritec.rpg.client.ui;

import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static dev.braritec.rpg.client.BraritecRpgClientTest.click;
import static dev.braritec.rpg.client.BraritecRpgClientTest.open;
import static dev.braritec.rpg.client.BraritecRpgClientTest.texts;
import static dev.braritec.rpg.client.BraritecRpgClientTest.widget;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;
import java.util.stream.IntStream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.HopperScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.HopperMenu;
import org.junit.jupiter.api.Test;

class ContextDetailsScreenTest {
    /**
     * 200 lines, "Linea 0" to "Linea 199", joined with newlines, so the text cannot fit on one
     * page.
     */
    private static final Component LONG = Component.literal(IntStream.range(0, 200).mapToObj(i -> "Linea " + i).collect(Collectors.joining("\n")));

    @Test
    void longTextIsPagedAndDoneReturnsToTheParent() {
        // Screen's constructor is protected, so an empty anonymous subclass serves as a plain
        // parent.
        Screen parent = open(new Screen(Component.literal("Taller")) { });
        Screen details = open(new ContextDetailsScreen(parent, Component.literal("Detalles"), LONG));
        // Previous is disabled on the first page, which shows "Linea 0".
        assertFalse(widget(details, "progress.braritec_rpg.details.previous").active);
        assertTrue(texts(details).contains("Linea 0"));
        assertTrue(click(details, "progress.braritec_rpg.details.next"));
        assertTrue(widget(details, "progress.braritec_rpg.details.previous").active);
        assertFalse(texts(details).contains("Linea 0"));
        // The page label's first argument is 2. Only the prefix is checked because the page total
        // depends on layout.
        assertTrue(texts(details).stream().anyMatch(text -> text.startsWith("function.braritec_rpg.page[2, ")), () -> texts(details).toString());
        // Done must return the very same parent instance.
        assertTrue(click(details, "gui.done"));
        assertSame(parent, client().gui.screen());
        client().setScreenAndShow(null);
    }

    @Test
    void windowOverAClosedContainerClosesInsteadOfReturning() {
        Minecraft mc = client();
        // Hopper menu with container id 95.
        HopperMenu menu = new HopperMenu(95, mc.player.getInventory());
        // The player has this menu open, so the hopper parent is still valid.
        mc.player.containerMenu = menu;
        HopperScreen hopper = new HopperScreen(menu, mc.player.getInventory(), Component.literal("Tolva"));
        Screen details = open(new ContextDetailsScreen(hopper, Component.literal("Detalles"), Component.literal("Texto corto")));
        // While the menu is open, a tick leaves the details screen up.
        details.tick();
        assertSame(details, mc.gui.screen());
        // Switching back to the inventory menu means the hopper's container is closed.
        mc.player.containerMenu = mc.player.inventoryMenu;
        // On the next tick the details screen goes to no screen at all instead of returning to the
        // hopper.
        details.tick();
        assertNull(mc.gui.screen());
    }
}
