/*
 * Checks commission offers derived from a seed: recovery debt limits them to recovery types,
 * provisions name an item, generated offers are never hunts, and invalid offers are rejected.
 */
package dev.braritec.rpg.economy;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VillageCommissionCatalogTest {

    @Test
    void offersFollowSeedAndDebt() {
        var provisions = VillageCommissionCatalog.generate(772, 1);
        assertEquals(VillageCommissionType.PROVISIONS, provisions.type());
        assertEquals("minecraft:beetroot", provisions.objectiveId());
        var recovery = List.of(VillageCommissionType.PROVISIONS, VillageCommissionType.GOLEM_REPAIR,
                VillageCommissionType.LIGHT_PATHS, VillageCommissionType.CLEAR_THREATS);
        for (long seed = -20; seed < 20; seed++) {
            assertTrue(recovery.contains(VillageCommissionCatalog.generate(seed, 3).type()));
            assertNotEquals(VillageCommissionType.UNIQUE_HUNT, VillageCommissionCatalog.generate(seed, 0).type());
        }
        assertThrows(IllegalArgumentException.class,
                () -> new VillageCommissionCatalog.Blueprint(VillageCommissionType.PROVISIONS, "", 4));
    }
}
