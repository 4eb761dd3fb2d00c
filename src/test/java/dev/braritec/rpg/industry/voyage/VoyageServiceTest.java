/*
 * Checks /travesias (VoyageService.register/open) opening the voyage menu and the camp, station,
 * naval and aerial menus, and the voyage journal (VoyageService.journal).
 */
package dev.braritec.rpg.industry.voyage;

import standin.host.Printed;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import org.junit.jupiter.api.Test;

class VoyageServiceTest {
    /* Each subcommand opens its own menu. */
    @Test
    void commandOpensMenus() {
        IndustryAdmission.at(2030, 2100, () -> {
            String[][] menus = {{"/travesias", "voyage"}, {"/travesias campamento", "camp"}, {"/travesias tren", "station"}, {"/travesias mar", "naval"}, {"/travesias aire", "air"}};
            for (String[] menu : menus) {
                assertTrue(TestServer.run(menu[0]).contains("menu: " + menu[1] + ".braritec_rpg.title"), menu[0]);
                TestServer.host().player().closeContainer();
            }
        });
    }

    /* The camel voyage starts unsealed with no notes taken. */
    @Test
    void journal() {
        String text = Printed.text(VoyageService.journal(TestServer.host().player(), 0));
        assertTrue(text.startsWith("voyage.braritec_rpg.kind.0\nvoyage.braritec_rpg.specialty.0\nvoyage.braritec_rpg.progress[0, 0, 0, 96]\nvoyage.braritec_rpg.unsealed"), text);
        assertTrue(text.contains("voyage.braritec_rpg.no · voyage.braritec_rpg.note.0.3"), text);
        assertTrue(text.endsWith("voyage.braritec_rpg.rules"), text);
    }
}
