/*
 * Checks the help buttons of the machine screens: each opens the help reader at its own topic
 * (ballista, catapult, turret, rune inscription, ritual, weather, oaths, maturation), and closing
 * the reader returns to the machine screen.
 */
package dev.braritec.rpg.client.ui;

import static dev.braritec.rpg.client.BraritecRpgClientTest.click;
import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static dev.braritec.rpg.client.BraritecRpgClientTest.closeMenu;
import static dev.braritec.rpg.client.BraritecRpgClientTest.open;
import static dev.braritec.rpg.client.BraritecRpgClientTest.texts;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.client.help.HelpReaderScreen;
import dev.braritec.rpg.industry.ui.FunctionMenus;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Opens one machine screen per case and checks that its help button leads to the right help topic
 * and back.
 */
class MachineHelpButtonsTest {
    @AfterEach
    void close() {
        closeMenu();
    }

    @Test
    void eachMachineHelpButtonOpensItsTopic() {
        // Each row holds the menu id, the help button's label key, and the help topic; the runic
        // turret and runic inscription share a key and the runic_defence topic.
        List<String[]> cases = List.of(
                new String[] {"mooring_ballista", "ballista.braritec_rpg.help_button", "mooring_ballista"},
                new String[] {"support_catapult", "catapult.braritec_rpg.help_button", "support_catapult"},
                new String[] {"runic_turret", "turret.braritec_rpg.help", "runic_defence"},
                new String[] {"runic_inscription", "turret.braritec_rpg.help", "runic_defence"},
                new String[] {"confluence_ritual", "ritual.braritec_rpg.help_button", "rituals"},
                new String[] {"local_weather", "weather.braritec_rpg.help_button", "local_weather"},
                new String[] {"covenants", "oath.braritec_rpg.help_button", "oaths"},
                new String[] {"maturation", "ferment.braritec_rpg.help", "maturation"});
        Minecraft mc = client();
        // The container id goes up by one per case, so each menu gets its own id starting at 150.
        int containerId = 150;
        for (String[] c : cases) {
            FunctionMenus.Definition definition = FunctionMenus.ALL.stream().filter(d -> d.id().equals(c[0])).findFirst().orElseThrow();
            MenuType<ChestMenu> type = FunctionMenus.type(definition);
            ChestMenu menu = type.create(containerId++, mc.player.getInventory());
            mc.player.containerMenu = menu;
            // The menu id serves as the title and as the failure message, so a failing assertion
            // names its case.
            Screen machine = open(MenuScreens.create(type, menu, mc.player.getInventory(), Component.literal(c[0])));
            assertTrue(click(machine, c[1]), c[0]);
            // The click must replace the machine screen with the help reader.
            HelpReaderScreen help = assertInstanceOf(HelpReaderScreen.class, mc.gui.screen(), c[0]);
            // The topic is checked by the presence of the "help.braritec_rpg.<topic>.action" key
            // in the reader's texts; the supplier builds the message only on failure.
            assertTrue(texts(help).contains("help.braritec_rpg." + c[2] + ".action"), () -> c[0] + ": " + texts(help));
            // Closing the reader must restore the same machine screen instance, not a new one.
            help.onClose();
            assertSame(machine, mc.gui.screen(), c[0]);
        }
    }
}
