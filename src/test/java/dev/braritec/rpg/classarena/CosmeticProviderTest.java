/*
 * Checks purchase provider receipts (CosmeticService.provider, the entry the account service
 * calls): a purchase grants its product, an identical replay is acknowledged but a conflicting one
 * refused, revisions must advance one at a time, a revocation removes the product, and a purchase
 * first seen revoked or naming no product is refused.
 */
package dev.braritec.rpg.classarena;

import dev.braritec.rpg.TestServer;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CosmeticProviderTest {
    @Test
    void receiptsGrantOnceAdvanceByOneAndRevoke() {
        TestServer.host();
        UUID buyer = UUID.randomUUID();
        String purchase = "compra-" + Long.toHexString(System.nanoTime());
        assertFalse(CosmeticService.owns(buyer, "title_luna"));
        assertTrue(CosmeticService.provider(buyer, "title_luna", purchase, 1, false));
        assertTrue(CosmeticService.owns(buyer, "title_luna"));
        assertTrue(CosmeticService.provider(buyer, "title_luna", purchase, 1, false));
        assertFalse(CosmeticService.provider(buyer, "title_luna", purchase, 1, true));
        assertFalse(CosmeticService.provider(buyer, "title_luna", purchase, 3, true));
        assertTrue(CosmeticService.owns(buyer, "title_luna"));
        assertTrue(CosmeticService.provider(buyer, "title_luna", purchase, 2, true));
        assertFalse(CosmeticService.owns(buyer, "title_luna"));
        assertFalse(CosmeticService.provider(buyer, "title_luna", purchase + "b", 1, true));
        assertFalse(CosmeticService.provider(buyer, "no_existe", purchase + "c", 1, false));
    }
}
