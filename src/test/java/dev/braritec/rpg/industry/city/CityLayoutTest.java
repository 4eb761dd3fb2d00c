/*
 * Checks the city layout maths that the plot builder follows (CityLayout): plot slots fill square
 * rings and index inverts grid, block positions snap to the nearest plot, construction cursors walk
 * a plot's columns four layers at a time, and road plans have the documented length and segments.
 */
package dev.braritec.rpg.industry.city;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class CityLayoutTest {
    /* Ring 1 holds slots 0-7 around the centre; every slot maps back to itself; the centre and far cells have none. */
    @Test
    void slotsFillRingsAndInvert() {
        assertEquals(new CityLayout.Grid(-1, -1), CityLayout.grid(0));
        assertEquals(new CityLayout.Grid(-1, 0), CityLayout.grid(3));
        assertEquals(new CityLayout.Grid(1, 0), CityLayout.grid(4));
        assertEquals(new CityLayout.Grid(-2, -2), CityLayout.grid(8));
        for (int slot = 0; slot < CityLayout.MAX_PLOTS; slot++) {
            CityLayout.Grid grid = CityLayout.grid(slot);
            assertEquals(slot, CityLayout.index(grid.x(), grid.z()));
        }
        assertEquals(-1, CityLayout.index(0, 0));
        assertEquals(-1, CityLayout.index(33, 0));
        assertThrows(IllegalArgumentException.class, () -> CityLayout.grid(CityLayout.MAX_PLOTS));
        assertEquals(-1, CityLayout.nearestPlot(135, -136 + 1));
        assertEquals(CityLayout.index(1, 0), CityLayout.nearestPlot(136, 0));
    }

    /* Step 9 is column 2 at layer 1; the first column of a 24-plot is its north-west corner; cursors past the end are refused. */
    @Test
    void constructionCursor() {
        assertEquals(new CityLayout.Cell(-12, -12, 0), CityLayout.cell(24, 0));
        assertEquals(new CityLayout.Cell(-10, -12, 1), CityLayout.cell(24, 9));
        assertThrows(IllegalArgumentException.class, () -> CityLayout.cell(24, 24 * 24 * 4));
        assertThrows(IllegalArgumentException.class, () -> CityLayout.cell(25, 0));
    }

    /* The x 0, z 0, size 64 plan has 2222 steps: first a road tile, the 16 post steps alternate wall and lantern, then the sign. */
    @Test
    void roadPlan() {
        assertEquals(2222, CityLayout.roadSteps(0, 0, 64));
        assertEquals(new CityLayout.Road(-124, 64, -126, CityLayout.Material.ROAD), CityLayout.road(0, 0, 64, 0));
        int posts = 625 + 495 + 625;
        assertEquals(new CityLayout.Road(-112, 65, -127, CityLayout.Material.WALL), CityLayout.road(0, 0, 64, posts));
        assertEquals(new CityLayout.Road(-112, 66, -127, CityLayout.Material.LANTERN), CityLayout.road(0, 0, 64, posts + 1));
        assertEquals(new CityLayout.Road(3, 65, -119, CityLayout.Material.SIGN), CityLayout.road(0, 0, 64, posts + 16));
        assertThrows(IllegalArgumentException.class, () -> CityLayout.road(0, 0, 64, 2222));
    }
}
