/*
 * Checks the shop admin console (/tienda administrar entregar|anular): a grant by reference gives
 * the product and a revocation takes it back; references cannot be reused for another owner, and
 * earned cosmetics cannot be granted.
 */
package dev.braritec.rpg.classarena;

import dev.braritec.rpg.TestServer;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CosmeticAdminTest {
    @Test
    void grantByReferenceIsOwnedUntilRevoked() {
        UUID buyer = UUID.randomUUID();
        String ref = "pedido" + Long.toHexString(System.nanoTime());
        assertTrue(TestServer.run("/tienda administrar entregar " + buyer + " title_luna " + ref).contains("Registro guardado."));
        assertTrue(CosmeticService.owns(buyer, "title_luna"));
        assertTrue(TestServer.run("/tienda administrar anular " + ref).contains("Registro guardado."));
        assertFalse(CosmeticService.owns(buyer, "title_luna"));
    }

    @Test
    void reusedReferencesAndEarnedCosmeticsAreRefused() {
        String ref = "pedido" + Long.toHexString(System.nanoTime());
        TestServer.run("/tienda administrar entregar " + UUID.randomUUID() + " title_luna " + ref);
        assertTrue(TestServer.run("/tienda administrar entregar " + UUID.randomUUID() + " title_luna " + ref).contains("Referencia ya utilizada"));
        assertTrue(TestServer.run("/tienda administrar entregar " + UUID.randomUUID() + " title_viajero x" + ref).contains("Producto o referencia inválidos"));
        assertTrue(TestServer.run("/tienda administrar anular desconocida" + ref).contains("Referencia desconocida"));
    }
}
