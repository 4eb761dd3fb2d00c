/*
 * Checks the forging manual (ForgeWorkshopHelp.document): each specialist station is listed with its
 * live rates from the forging settings, furnaces by speed and fuel and anvils by wear and experience,
 * the iron anvil always at 1.0.
 */
package dev.braritec.rpg.industry.forging;

import standin.host.Printed;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import org.junit.jupiter.api.Test;

class ForgeWorkshopHelpTest {
    /* Copper furnace 1.1/1.0, copper anvil 1.4/1.0, bronze furnace 1.25/1.05, iron anvil 1.0/1.0. */
    @Test
    void stationRatesListed() {
        String manual = Printed.text(ForgeWorkshopHelp.document(TestServer.host().player()));
        assertTrue(manual.startsWith("forging.braritec_rpg.help.intro\n\nforging.braritec_rpg.help.initial"), manual);
        assertTrue(manual.contains("block.braritec_rpg.copper_furnace\nforging.braritec_rpg.rates[1.1, 1.0]"), manual);
        assertTrue(manual.contains("block.braritec_rpg.copper_anvil\nforging.braritec_rpg.anvil_rates[1.4, 1.0]"), manual);
        assertTrue(manual.contains("block.braritec_rpg.bronze_furnace\nforging.braritec_rpg.rates[1.25, 1.05]"), manual);
        assertTrue(manual.contains("block.minecraft.anvil\nforging.braritec_rpg.anvil_rates[1.0, 1.0]"), manual);
        assertTrue(manual.endsWith("forging.braritec_rpg.upgrade_empty"), manual);
    }
}
