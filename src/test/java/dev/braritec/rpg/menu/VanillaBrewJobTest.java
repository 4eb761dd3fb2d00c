/*
 * Checks a vanilla potion mix at the brewing stand from the server host's lines: a water bottle
 * and nether wart, fuelled with blaze powder, brew into an awkward potion after the brew time (the
 * stand-in's data pack's brewing recipe), which the brewing discoveries journal records
 * (BrewObservationMixin on doBrew).
 */
package dev.braritec.rpg.menu;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import org.junit.jupiter.api.Test;

class VanillaBrewJobTest {
    @Test
    void waterAndNetherWartBrewAnAwkwardPotion() {
        IndustryAdmission.at(7610, 7530, () -> {
            for (String line : new String[] {"place minecraft:brewing_stand ~1 ~ ~", "hold minecraft:blaze_powder", "use ~1 ~ ~", "click 32", "click 4",
                    "hold minecraft:nether_wart", "click 32", "click 3", "close",
                    "summon minecraft:item ~ ~ ~ {Item:{id:\"minecraft:potion\",count:1,components:{potion_contents:\"minecraft:water\"}}}", "tick 1",
                    "use ~1 ~ ~", "click 32", "click 0"}) TestServer.run(line);
            String out = TestServer.run("tick 401") + TestServer.run("click 0");
            assertTrue(out.contains("actionbar: brew.braritec_rpg.recorded"), out);
            assertTrue(out.contains("carrying 1 minecraft:potion {potion minecraft:awkward"), out);
            // The action bar shows the notice again for a while: waited out, so later tests' output starts clean.
            TestServer.run("tick 120");
        });
    }
}
