/*
 * Checks the rune rows of the recipe catalog (RuneCatalog.entries): one row per turret rune at the
 * enchanting table, grade 2 for the watch rune and 3 for the others.
 */
package dev.braritec.rpg.industry.turret;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.braritec.rpg.TestServer;
import java.util.List;
import org.junit.jupiter.api.Test;

class RuneCatalogTest {
    /* Three rune rows, the watch rune first with grade 2. */
    @Test
    void oneRowPerRune() {
        var rows = RuneCatalog.entries(TestServer.host().server());
        assertEquals(TurretRune.values().length, rows.size());
        assertEquals("braritec_rpg:runic_inscription/rune_watch", rows.getFirst().id());
        assertEquals(List.of("runic:2", "runic:3", "runic:3"), rows.stream().map(e -> e.note()).toList());
    }
}
