/*
 * Checks the function-menu screen factories the client start registers: each menu type opens its
 * own screen (the screw press its press screen, other mills the mill screen, the ram its ram
 * screen), and the ram screen's help button opens the help reader at the ram topic.
 */
package dev.braritec.rpg.client.ui;

import static dev.braritec.rpg.client.BraritecRpgClientTest.click;
import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static dev.braritec.rpg.client.BraritecRpgClientTest.open;
import static dev.braritec.rpg.client.BraritecRpgClientTest.texts;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import dev.braritec.rpg.client.help.HelpReaderScreen;
import dev.braritec.rpg.industry.siege.ram.RamRuntime;
import dev.braritec.rpg.industry.ui.FunctionMenus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import org.junit.jupiter.api.Test;

class FunctionScreensTest {
    private static Screen screenFor(String id) {
        Minecraft mc = client();
        FunctionMenus.Definition definition = FunctionMenus.ALL.stream().filter(d -> d.id().equals(id)).findFirst().orElseThrow();
        MenuType<ChestMenu> type = FunctionMenus.type(definition);
        ChestMenu menu = type.create(7, mc.player.getInventory());
        mc.player.containerMenu = menu;
        return MenuScreens.create(type, menu, mc.player.getInventory(), Component.literal("Prueba " + id));
    }

    @Test
    void eachFunctionMenuOpensItsOwnScreen() {
        assertInstanceOf(PressScreen.class, screenFor("screw_press"));
        assertInstanceOf(MillScreen.class, screenFor("millstone"));
        Screen ram = assertInstanceOf(RamScreen.class, screenFor("siege_ram"));
        open(ram);
        assertTrue(click(ram, RamRuntime.text("help").getString()));
        HelpReaderScreen help = assertInstanceOf(HelpReaderScreen.class, client().gui.screen());
        assertTrue(texts(help).contains("help.braritec_rpg.siege_ram.action"), () -> texts(help).toString());
        help.onClose();
        assertSame(ram, client().gui.screen());
    }
}
