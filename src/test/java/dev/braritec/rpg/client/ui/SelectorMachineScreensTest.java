/*
 * Checks the recipe-selector machine screens: the fermentation screen's previous, next and
 * pause/resume buttons wait for a reading and send slots 18 to 20, and the rune inscription
 * screen's arrows wait for a reading while inscribing also needs a known rune.
 */
package dev.braritec.rpg.client.ui;

import static dev.braritec.rpg.client.BraritecRpgClientTest.click;
import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static dev.braritec.rpg.client.BraritecRpgClientTest.read;
import static dev.braritec.rpg.client.BraritecRpgClientTest.closeMenu;
import static dev.braritec.rpg.client.BraritecRpgClientTest.lastClick;
import static dev.braritec.rpg.client.BraritecRpgClientTest.open;
import static dev.braritec.rpg.client.BraritecRpgClientTest.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.industry.ui.FunctionMenus;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Both tests drive one screen per menu, and the container id picked for each test is the one
 * expected in its click strings.
 */
class SelectorMachineScreensTest {
    private ChestMenu menu;
    private Screen screen;

    /**
     * Finds the definition by exact id, failing if none matches. It makes the new menu the
     * player's open menu before the screen is created and keeps both in fields for read.
     */
    private void openFunction(String id, int containerId) {
        client();
        FunctionMenus.Definition definition = FunctionMenus.ALL.stream().filter(d -> d.id().equals(id)).findFirst().orElseThrow();
        MenuType<ChestMenu> type = FunctionMenus.type(definition);
        menu = type.create(containerId, client().player.getInventory());
        client().player.containerMenu = menu;
        screen = open(MenuScreens.create(type, menu, client().player.getInventory(), Component.literal(id)));
    }

    /**
     * Runs closeMenu after each test, since the screen is left open.
     */
    @AfterEach
    void close() {
        closeMenu();
    }

    @Test
    void fermentationControlsWaitForAReadingAndSendTheirSlots() {
        openFunction("maturation", 281);
        // A tick with no reading yet leaves the previous arrow off.
        screen.tick();
        assertFalse(widget(screen, "‹").active);
        CompoundTag tag = new CompoundTag();
        // A reading that names a recipe enables previous, next and pause, which send slots 18, 19
        // and 20.
        tag.putString("recipe", "pickled_roots");
        read(menu, screen, tag);
        assertTrue(click(screen, "‹"));
        assertEquals("slot 281 18 0 PICKUP", lastClick());
        assertTrue(click(screen, "›"));
        assertEquals("slot 281 19 0 PICKUP", lastClick());
        assertTrue(click(screen, "progress.braritec_rpg.pause_action"));
        assertEquals("slot 281 20 0 PICKUP", lastClick());
        // With enabled false, the same button is expected under the resume label; the lookup is
        // the only check made on it.
        tag.putBoolean("enabled", false);
        read(menu, screen, tag);
        widget(screen, "progress.braritec_rpg.resume_action");
    }

    @Test
    void runeInscriptionNeedsAKnownRuneToInscribe() {
        openFunction("runic_inscription", 282);
        CompoundTag tag = new CompoundTag();
        // A rune number alone makes a reading, so the arrows work, with next on slot 19. Inscribe
        // stays off until known is true.
        tag.putInt("rune", 1);
        read(menu, screen, tag);
        assertFalse(widget(screen, "turret.braritec_rpg.inscribe").active);
        assertTrue(click(screen, "›"));
        assertEquals("slot 282 19 0 PICKUP", lastClick());
        // With known set, inscribe sends slot 20.
        tag.putBoolean("known", true);
        read(menu, screen, tag);
        assertTrue(click(screen, "turret.braritec_rpg.inscribe"));
        assertEquals("slot 282 20 0 PICKUP", lastClick());
    }
}
