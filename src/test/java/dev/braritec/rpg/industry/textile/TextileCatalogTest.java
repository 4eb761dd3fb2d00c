/*
 * Checks the textile rows of the recipe catalog (TextileCatalog.entries): spinning rows at the
 * spinning wheel, then the tunic and trousers at the loom.
 */
package dev.braritec.rpg.industry.textile;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.braritec.rpg.TestServer;
import java.util.List;
import org.junit.jupiter.api.Test;

class TextileCatalogTest {
    /* 18 spinning rows with the drive figures, and two tailoring rows of three inputs each. */
    @Test
    void spinningAndTailoringRows() {
        var rows = TextileCatalog.entries(TestServer.host().server());
        assertEquals(20, rows.size());
        assertEquals(18, rows.stream().filter(e -> e.id().startsWith("braritec_rpg:spinning/") && e.note().equals("textile:spinning:3:2:2")).count());
        var tailoring = rows.subList(18, 20);
        assertEquals(List.of("braritec_rpg:tailoring/woven_tunic", "braritec_rpg:tailoring/woven_trousers"), tailoring.stream().map(e -> e.id()).toList());
        assertEquals(List.of(3, 3), tailoring.stream().map(e -> e.inputs().size()).toList());
    }
}
