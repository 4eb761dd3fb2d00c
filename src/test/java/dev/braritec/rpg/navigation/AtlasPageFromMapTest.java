/*
 * Checks the atlas's page as a player makes it from the server host's lines: an empty map used
 * becomes a filled map (EmptyMapItem), which, in the off hand while the atlas is in the main hand,
 * a sneaking use on a cartography table adds to the atlas as its page.
 */
package dev.braritec.rpg.navigation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import org.junit.jupiter.api.Test;

class AtlasPageFromMapTest {
    @Test
    void aMapMadeFromAnEmptyMapBecomesAPageOfTheAtlas() {
        IndustryAdmission.at(7530, 7530, () -> {
            var player = TestServer.host().player();
            try {
                for (String line : new String[] {"hold minecraft:map", "use", "swap", "hold braritec_rpg:cartographers_atlas",
                        "place minecraft:cartography_table ~1 ~ ~", "sneak on"}) TestServer.run(line);
                String out = TestServer.run("use ~1 ~ ~");
                assertTrue(out.contains("actionbar: atlas.braritec_rpg.added"), out);
                assertEquals(1, AtlasContents.pageCount(player.getMainHandItem()));
            } finally {
                TestServer.run("sneak off");
            }
        });
    }
}
