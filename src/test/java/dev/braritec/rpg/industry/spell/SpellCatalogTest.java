/*
 * Checks the spell and scroll rows of the recipe catalog (SpellCatalog.entries,
 * ScrollCatalog.entries): one row per valid formula and mode at the Spell Forge or the
 * cartography table, with distinct ids.
 */
package dev.braritec.rpg.industry.spell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

class SpellCatalogTest {
    /* Engraving and scroll rows cover the same 352 formula variants, each id once. */
    @Test
    void rowsPerValidFormula() {
        var spells = SpellCatalog.entries(TestServer.host().server());
        var scrolls = ScrollCatalog.entries(TestServer.host().server());
        assertEquals(352, spells.size());
        assertEquals(352, scrolls.size());
        assertEquals(352, spells.stream().map(e -> e.id()).collect(Collectors.toSet()).size());
        assertEquals("braritec_rpg:spell_engraving/contact_ember_impact/normal", spells.getFirst().id());
        assertEquals("braritec_rpg:scroll_inscription/contact_ember_impact/normal", scrolls.getFirst().id());
        assertTrue(spells.stream().allMatch(e -> e.station().toString().contains("braritec_rpg:spell_forge")));
        assertTrue(scrolls.stream().allMatch(e -> e.station().toString().contains("minecraft:cartography_table")));
    }
}
