/*
 * Checks the RPG side panel on the survival inventory: with unspent points its "+" buttons show
 * and send the spend request for their attribute, without points they stay hidden, and the
 * professions tab shows the catalogue button that sends the professions command.
 */
package dev.braritec.rpg.client.panel;

import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static dev.braritec.rpg.client.BraritecRpgClientTest.click;
import static dev.braritec.rpg.client.BraritecRpgClientTest.sent;
import static dev.braritec.rpg.client.BraritecRpgClientTest.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.attributes.PrimaryAttribute;
import dev.braritec.rpg.network.SpendPrimaryAttributePayload;
import dev.braritec.rpg.progression.PlayerProgressionAttachments;
import dev.braritec.rpg.progression.PlayerProgressionData;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Each test replaces the local player's progression attachment so the number of unspent points is
 * known, makes the inventory menu the open container, shows a fresh InventoryScreen and fires one
 * after-background event so the panel builds its widgets. After every test, restore writes back
 * the attachment that inventory saved and closes the screen, so later tests see the player's own
 * data. Buttons are found and clicked by their message text.
 */
class RpgInventoryPanelTest {
    /**
     * Set by inventory before the attachment is replaced, and written back by restore.
     */
    private PlayerProgressionData saved;

    private InventoryScreen inventory(int points) {
        Minecraft mc = client();
        saved = PlayerProgressionAttachments.get(mc.player);
        // The third argument carries the points under test: 2 shows the "+" buttons, 0 hides them.
        mc.player.setAttached(PlayerProgressionAttachments.PLAYER_PROGRESSION, new PlayerProgressionData(PlayerProgressionData.CURRENT_SCHEMA_VERSION, 5, points, 0));
        // The screen is built on the inventory menu, so that menu must also be the player's open
        // container.
        mc.player.containerMenu = mc.player.inventoryMenu;
        InventoryScreen screen = new InventoryScreen(mc.player.inventoryMenu, mc.player.getInventory(), Component.literal("Inventario"));
        mc.setScreenAndShow(screen);
        // Without this first frame the panel has no widgets yet, and the lookups by label would
        // find nothing.
        frame(screen);
        return screen;
    }

    private static void frame(InventoryScreen screen) {
        // The graphics are sized to the screen. The mouse sits at -1, -1, off the screen, so no
        // widget is hovered, and the partial tick is 0.
        ScreenEvents.afterBackground(screen).invoker().afterBackground(screen, new GuiGraphicsExtractor(screen.width, screen.height), -1, -1, 0.0F);
    }

    @AfterEach
    void restore() {
        Minecraft mc = client();
        mc.player.setAttached(PlayerProgressionAttachments.PLAYER_PROGRESSION, saved);
        // Closes the screen so the next test starts with none shown.
        mc.setScreenAndShow(null);
    }

    @Test
    void spendButtonSendsTheRequestForItsAttribute() {
        InventoryScreen screen = inventory(2);
        assertTrue(widget(screen, "+").visible);
        assertTrue(click(screen, "+"));
        // The first "+" found belongs to the first primary attribute. The sent log collects
        // requests across tests, so only its last entry is checked.
        assertEquals(new SpendPrimaryAttributePayload(PrimaryAttribute.values()[0].id()), sent(SpendPrimaryAttributePayload.class).getLast());
    }

    @Test
    void withoutPointsSpendButtonsStayHiddenAndProfessionsTabOffersTheCatalogue() {
        InventoryScreen screen = inventory(0);
        assertFalse(widget(screen, "+").visible);
        // On the default tab the catalogue button exists but stays hidden.
        assertFalse(widget(screen, "profession.braritec_rpg.catalogue").visible);
        // The tab is matched by prefix because its full label may carry more than the key.
        String tab = screen.children().stream().filter(AbstractWidget.class::isInstance).map(w -> ((AbstractWidget) w).getMessage().getString())
                .filter(label -> label.startsWith("panel.braritec_rpg.tab.professions")).findFirst().orElseThrow();
        assertTrue(click(screen, tab));
        // A second frame lets the professions tab lay out and show its widgets before the
        // catalogue button is clicked.
        frame(screen);
        assertTrue(click(screen, "profession.braritec_rpg.catalogue"));
        // The button sends a plain command, which the connection records without a leading slash.
        assertEquals("profesiones", client().getConnection().commands().getLast());
    }
}
