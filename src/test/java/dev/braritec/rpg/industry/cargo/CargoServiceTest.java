/*
 * Checks the sealed-cargo help document (CargoService.document): its six sections in order.
 */
package dev.braritec.rpg.industry.cargo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.braritec.rpg.TestServer;
import org.junit.jupiter.api.Test;

class CargoServiceTest {
    /* Start, materials, receipts, duty, funds and realms. */
    @Test
    void helpSections() {
        assertEquals("cargo.braritec_rpg.help.start\n\ncargo.braritec_rpg.help.materials\n\ncargo.braritec_rpg.help.receipts"
            + "\n\ncargo.braritec_rpg.help.duty\n\ncargo.braritec_rpg.help.funds\n\ncargo.braritec_rpg.help.realms",
            CargoService.document(TestServer.host().player()).getString());
    }
}
