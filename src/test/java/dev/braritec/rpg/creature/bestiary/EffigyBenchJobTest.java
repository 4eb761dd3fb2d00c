/*
 * An effigy crafted at a crafting bench from the server host's lines, as a player crafts it: a plank in an iron
 * bench's grid gives the plank golem's effigy (its recipe, station 3 in BestiaryRecipes), while at a copper bench the
 * same grid gives nothing (BenchRules refuses it below its station).
 */
package dev.braritec.rpg.creature.bestiary;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import org.junit.jupiter.api.Test;

class EffigyBenchJobTest {
    private static String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(TestServer.run(line));
        return out.toString();
    }

    @Test
    void aPlankGolemEffigyIsCraftedAtAnIronBenchAndRefusedAtACopperOne() {
        IndustryAdmission.at(13610, -8010, () -> {
            String out = run("place braritec_rpg:iron_crafting_table ~1 ~ ~", "use ~1 ~ ~", "hold minecraft:oak_planks", "click 37", "click 1");
            assertTrue(out.contains("[0] 1 braritec_rpg:legends_plank_golem_effigy"), out);
            out = run("close", "place braritec_rpg:copper_crafting_table ~-1 ~ ~", "use ~-1 ~ ~", "hold minecraft:oak_planks", "click 37", "click 1");
            assertTrue(out.contains("[1] 1 minecraft:oak_planks"), out);
            assertFalse(out.contains("legends_plank_golem_effigy"), out);
            run("close");
        });
    }
}
