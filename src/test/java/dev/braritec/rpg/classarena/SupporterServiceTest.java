/*
 * Checks supporter ranks and the shop/donation commands: an admin assigns a tier that /supporter
 * then shows and the ledger file keeps; shop settings reload; no donation goal by default.
 */
package dev.braritec.rpg.classarena;

import dev.braritec.rpg.TestServer;
import net.minecraft.world.level.storage.LevelResource;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

class SupporterServiceTest {
    @Test
    void adminAssignedTierIsSavedAndShown() throws Exception {
        // Assigns the floresta tier to Tester, passing the arguments 5 and prueba as given; the
        // command confirms with the saved tier id.
        assertTrue(TestServer.run("/supporter administrar asignar Tester floresta 5 prueba").contains("Rango guardado: floresta."));
        assertTrue(TestServer.run("/supporter").contains("Distintivo concedido: Floresta · hasta "));
        Path ledger = TestServer.host().server().getWorldPath(LevelResource.ROOT).resolve("supporters/entitlements.json");
        // The ledger lives at supporters/entitlements.json in the world folder; the match expects
        // a space after the colon, as in pretty-printed JSON.
        assertTrue(Files.readString(ledger).contains("\"tier\": \"floresta\""));
        // The tier ninguno with 0 clears the rank, so the server is left without it for the check
        // below and for other tests.
        TestServer.run("/supporter administrar asignar Tester ninguno 0 fin");
        assertTrue(!TestServer.run("/supporter").contains("Distintivo concedido"));
    }

    @Test
    void shopReloadsAndSupportPageHasNoGoalByDefault() {
        // A reload of the shop settings has to answer with its confirmation before the support
        // page and membership listing are read.
        assertTrue(TestServer.run("/tienda administrar recargar").contains("Configuración de tienda recargada."));
        String support = TestServer.run("/apoyo");
        assertTrue(support.contains("Todavía no hay una meta económica configurada."), support);
        assertTrue(TestServer.run("/tienda membresia").contains("Floresta · 20 cosméticos"));
    }
}
