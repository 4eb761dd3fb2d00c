/*
 * Checks the atlas sheet the client draws: same-scale pages of the anchor's dimension that sit
 * whole map widths away and touch the anchor's group (diagonals count) join the sheet, others are
 * left out; tiles fit the space, capped at 128 pixels before the clamped zoom.
 */
package dev.braritec.rpg.navigation;

import java.util.List;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.maps.MapId;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AtlasSheetLayoutTest {
    private static final Identifier OVERWORLD = Identifier.parse("minecraft:overworld");

    private static AtlasPageGeometry page(int id, int x, int z, int scale, Identifier dimension) {
        return new AtlasPageGeometry(new MapId(id), x, z, scale, dimension);
    }

    @Test
    void onlyAlignedTouchingPagesJoinTheSheet() {
        AtlasPageGeometry anchor = page(1, 0, 0, 0, OVERWORLD);
        List<AtlasPageGeometry> pages = List.of(
                page(2, 128, 128, 0, OVERWORLD),
                page(3, 256, 256, 0, OVERWORLD),
                page(4, 512, 0, 0, OVERWORLD),
                page(5, 64, 0, 0, OVERWORLD),
                page(6, 0, 128, 1, OVERWORLD),
                page(7, -128, 0, 0, Identifier.parse("minecraft:the_nether")));
        List<AtlasSheetLayout.Placement> sheet = AtlasSheetLayout.connected(pages, anchor);
        assertEquals(List.of(new AtlasSheetLayout.Placement(new MapId(1), 0, 0), new AtlasSheetLayout.Placement(new MapId(2), 1, 1),
                new AtlasSheetLayout.Placement(new MapId(3), 2, 2)), sheet);
    }

    @Test
    void tilesFitTheSpaceWithClampedZoom() {
        assertEquals(100, AtlasViewport.tileSize(300, 200, 3, 2, 1.0F));
        assertEquals(128, AtlasViewport.tileSize(1000, 1000, 1, 1, 1.0F));
        assertEquals(320, AtlasViewport.tileSize(1000, 1000, 1, 1, 9.0F));
        assertEquals(64, AtlasViewport.tileSize(1000, 1000, 1, 1, 0.1F));
        assertEquals(128, AtlasViewport.tileSize(1000, 1000, 1, 1, Float.NaN));
    }
}
