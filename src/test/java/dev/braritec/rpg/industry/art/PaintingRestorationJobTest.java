/*
 * Checks a painting's restoration at the art workshop (ArtService.create, kind 0) as a player does it: in a plains
 * village the player registers a cartography table (learning the garden theme), and with the blank frame sticks and
 * dyes restores the kebab painting hung beside it to the garden's first composition, the painting variant plant that
 * the data's painting_variant files give (same 1x1 canvas).
 */
package dev.braritec.rpg.industry.art;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.painting.Painting;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class PaintingRestorationJobTest {
    @Test
    void aHungPaintingIsRestoredToTheChosenComposition() {
        IndustryAdmission.at(12040, 12040, () -> {
            var level = TestServer.host().server().overworld();
            AABB room = new AABB(12030, 60, 12030, 12050, 80, 12050);
            try {
                for (String line : new String[] {"structure minecraft:village_plains 12040 70 12040",
                        "fill minecraft:air 12037 70 12037 12042 73 12042", "fill minecraft:stone 12037 69 12037 12042 69 12042",
                        "place minecraft:cartography_table 12040 70 12041", "place minecraft:stone 12041 71 12037",
                        "summon minecraft:painting 12041 71 12038 {variant:\"minecraft:kebab\",facing:0b}", "hold minecraft:painting",
                        "summon minecraft:item 12040 70 12040 {Item:{id:\"minecraft:stick\",count:4}}",
                        "summon minecraft:item 12040 70 12040 {Item:{id:\"minecraft:green_dye\",count:1}}",
                        "summon minecraft:item 12040 70 12040 {Item:{id:\"minecraft:yellow_dye\",count:1}}", "tick 2",
                        "use 12040 70 12041", "click 49"}) TestServer.run(line);
                assertTrue(TestServer.run("click 38").contains("chat: art.braritec_rpg.restored[art.braritec_rpg.theme.garden, art.braritec_rpg.frame.0]"));
                var paintings = level.getEntitiesOfClass(Painting.class, room);
                assertEquals(1, paintings.size());
                assertTrue(paintings.getFirst().getVariant().is(Identifier.withDefaultNamespace("plant")));
            } finally {
                level.getEntitiesOfClass(Painting.class, room).forEach(Entity::discard);
                TestServer.run("fill minecraft:air 12031 69 12031 12049 75 12049");
                var village = level.registryAccess().lookupOrThrow(Registries.STRUCTURE).getValue(Identifier.withDefaultNamespace("village_plains"));
                level.getChunk(12040 >> 4, 12040 >> 4).getAllStarts().remove(village);
            }
        });
    }
}
