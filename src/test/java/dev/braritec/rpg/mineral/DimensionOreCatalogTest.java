/*
 * Checks where Nether and End ore variants may generate: only in their realm (vanilla or season
 * levels), and End ores only 1000+ blocks from the centre.
 */
package dev.braritec.rpg.mineral;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DimensionOreCatalogTest {

    @Test
    void oresStayInTheirRealmAndOuterEnd() {
        assertTrue(DimensionOreCatalog.canGenerate("nether", "minecraft:the_nether", 0, 0));
        assertTrue(DimensionOreCatalog.canGenerate("nether", "braritec_rpg:season_uhc_nether", 0, 0));
        assertFalse(DimensionOreCatalog.canGenerate("nether", "minecraft:overworld", 0, 0));
        assertFalse(DimensionOreCatalog.canGenerate("overworld", "minecraft:overworld", 0, 0));
        assertTrue(DimensionOreCatalog.canGenerate("end", "minecraft:the_end", 600, 800));
        assertFalse(DimensionOreCatalog.canGenerate("end", "minecraft:the_end", 600, 799));
        assertTrue(DimensionOreCatalog.canGenerate("end", "minecraft:the_end", 100_000, 100_000));
    }
}
