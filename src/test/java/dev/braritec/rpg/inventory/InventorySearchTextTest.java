/*
 * Checks container search matching: accent- and case-insensitive, every word required, blank
 * queries inactive.
 */
package dev.braritec.rpg.inventory;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class InventorySearchTextTest {
    @Test
    void everyWordMustMatchIgnoringAccentsAndCase() {
        // The description joins "Hierro" and "Reforzado" with an underscore and has capitals, yet
        // the query below still finds "reforzado" in it.
        String description = InventorySearchText.normalize("Pico de Hierro_Reforzado");
        // An accented, upper-case word with a double space still matches, while "oro" on the next
        // line fails the all-words rule.
        assertTrue(InventorySearchText.query("PÍCO  reforzado").matches(description));
        assertFalse(InventorySearchText.query("pico oro").matches(description));
        assertFalse(InventorySearchText.query("   ").active());
        // An empty query matches nothing, rather than everything.
        assertFalse(InventorySearchText.query("").matches(description));
    }
}
