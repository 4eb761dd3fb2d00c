/*
 * Checks /parcelas (CityService.commands): the plot overview with its stage costs, and the
 * refusals for buying, upgrading or travelling outside the lobby and for owner-only actions.
 */
package dev.braritec.rpg.industry.city;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import org.junit.jupiter.api.Test;

class CityServiceTest {
    /* The overview names the PvE city, each stage's cost and the buy link. */
    @Test
    void overviewListsStages() {
        String out = TestServer.run("/parcelas");
        assertTrue(out.contains("Ciudad PvE"), out);
        assertTrue(out.contains("Inicial: 24 × 24 · 32 esmeraldas + 10 sellos"), out);
        assertTrue(out.contains("Ampliación 4: 240 × 240"), out);
        assertTrue(out.contains("[Comprar parcela inicial y aceptar condiciones]"), out);
    }

    /* Outside the lobby, without a plot, every plot action is refused with its reason. */
    @Test
    void refusesOutsideLobbyAndWithoutPlot() {
        assertTrue(TestServer.run("/parcelas comprar confirmar").contains("Compra desde el lobby"));
        assertTrue(TestServer.run("/parcelas ampliar confirmar").contains("Compra desde el lobby"));
        assertTrue(TestServer.run("/parcelas ir").contains("Entra primero al lobby"));
        assertTrue(TestServer.run("/parcelas invitar Tester").contains("Sólo el propietario puede invitar"));
        assertTrue(TestServer.run("/parcelas retirar Nadie").contains("Sólo el propietario puede retirar"));
        assertTrue(TestServer.run("/parcelas salir").contains("No colaboras en ninguna parcela."));
    }
}
