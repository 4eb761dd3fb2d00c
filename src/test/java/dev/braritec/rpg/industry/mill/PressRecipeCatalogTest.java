/*
 * Checks the screw press rows of the recipe catalog (PressRecipeCatalog.entries): one row per
 * press recipe at the screw press, tagged with the mill drive figures.
 */
package dev.braritec.rpg.industry.mill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import org.junit.jupiter.api.Test;

class PressRecipeCatalogTest {
    /* Four press recipes, each with two inputs, the press station and "press:3:2:2". */
    @Test
    void rowsPerPressRecipe() {
        var rows = PressRecipeCatalog.entries(TestServer.host().server());
        assertEquals(4, rows.size());
        assertEquals("braritec_rpg:pressing/briquette_wheat_seeds", rows.getFirst().id());
        assertTrue(rows.stream().allMatch(e -> e.inputs().size() == 2 && e.note().equals("press:3:2:2")
                && e.station().toString().contains("braritec_rpg:electric_screw_press")));
    }
}
