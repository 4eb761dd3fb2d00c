/*
 * Checks the screens the storage client registers: every storage chest size opens the storage
 * chest screen, and the workshop machine opens its console, which shows the working status mark and
 * opens the details window.
 */
package dev.braritec.rpg.client.storage;

import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static dev.braritec.rpg.client.BraritecRpgClientTest.click;
import static dev.braritec.rpg.client.BraritecRpgClientTest.open;
import static dev.braritec.rpg.client.BraritecRpgClientTest.texts;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.client.ui.ContextDetailsScreen;
import dev.braritec.rpg.redstone.WorkshopMachineMenu;
import dev.braritec.rpg.storage.StorageChestMenu;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;

/**
 * Builds menus directly against the local player's inventory and hands them to MenuScreens.create
 * with each menu's type. This checks which screen class the client registered for that type. The
 * workshop test also shows the screen through the shared open helper, reads its texts and clicks a
 * button. It then closes the screen so later tests start with none shown.
 */
class StorageChestClientTest {
    @Test
    void everyChestSizeOpensTheStorageScreen() {
        Minecraft mc = client();
        // Each row count has its own menu type from StorageChestMenu.type(rows). The menu ids 54,
        // 63 and 72 come from 50 + rows.
        for (int rows : new int[] {4, 13, 22}) {
            StorageChestMenu menu = new StorageChestMenu(50 + rows, mc.player.getInventory(), rows);
            assertInstanceOf(StorageChestScreen.class, MenuScreens.create(StorageChestMenu.type(rows), menu, mc.player.getInventory(), Component.literal("Cofre")));
        }
    }

    @Test
    void workshopConsoleShowsItsStatusAndOpensDetails() {
        Minecraft mc = client();
        WorkshopMachineMenu menu = new WorkshopMachineMenu(61, mc.player.getInventory());
        menu.setData(3, 1);
        // The open helper shows the created screen and returns it, so its texts and buttons can be
        // checked.
        Screen screen = open(MenuScreens.create(WorkshopMachineMenu.type(), menu, mc.player.getInventory(), Component.literal("Rompedor")));
        assertInstanceOf(WorkshopMachineScreen.class, screen);
        List<String> texts = texts(screen);
        // Matched by prefix because the status mark's key is followed by more text; the texts list
        // is printed if the check fails.
        assertTrue(texts.stream().anyMatch(text -> text.startsWith("[+] workshop.braritec_rpg")), texts::toString);
        assertTrue(click(screen, "forging.braritec_rpg.details"));
        // The details button replaces the console with a details window as the client's current
        // screen.
        assertInstanceOf(ContextDetailsScreen.class, mc.gui.screen());
        // Closes the details window so later tests start without a screen.
        mc.setScreenAndShow(null);
    }
}
