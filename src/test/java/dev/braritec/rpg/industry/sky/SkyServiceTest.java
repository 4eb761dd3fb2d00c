/*
 * Checks /cielo (SkyService.register/open) and the sky journal (SkyService.journal).
 */
package dev.braritec.rpg.industry.sky;

import standin.host.Printed;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import org.junit.jupiter.api.Test;

class SkyServiceTest {
    /* The command opens the sky menu; in creative the overworld notice comes instead. */
    @Test
    void commandOpensMenu() {
        IndustryAdmission.at(2050, 2100, () -> {
            assertTrue(TestServer.run("/cielo").contains("menu: sky.braritec_rpg.title"));
            TestServer.host().player().closeContainer();
            TestServer.host().player().getAbilities().instabuild = true;
            try {
                assertTrue(TestServer.run("/cielo").contains("chat: sky.braritec_rpg.overworld"));
            } finally {
                TestServer.host().player().getAbilities().instabuild = false;
            }
        });
    }

    /* The journal lists every phenomenon as missing for a new observer. */
    @Test
    void journal() {
        String text = Printed.text(SkyService.journal(TestServer.host().player()));
        assertTrue(text.startsWith("sky.braritec_rpg.title\nsky.braritec_rpg.climate["), text);
        assertTrue(text.contains("sky.braritec_rpg.missing · sky.braritec_rpg.event.storm\n"), text);
        assertTrue(text.contains("sky.braritec_rpg.missing · sky.braritec_rpg.moon.7\n"), text);
        assertTrue(text.endsWith("sky.braritec_rpg.fiction"), text);
    }
}
