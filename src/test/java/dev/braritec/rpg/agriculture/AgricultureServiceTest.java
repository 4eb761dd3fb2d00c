/*
 * Checks /agricultura (soil report over farmland, refusal elsewhere) and the harvest score rules:
 * fertility, rotation, season, biome and greenhouse points and the bonus-yield and quality bands.
 */
package dev.braritec.rpg.agriculture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.season.Season;
import java.util.stream.Collectors;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class AgricultureServiceTest {
    /**
     * Runs the command on the shared host and keeps only the lines it printed as "chat: ", with
     * that six-character prefix cut off and the lines joined by newlines, so answers compare as
     * translation keys with their arguments in brackets.
     */
    private static String told(String command) {
        return TestServer.run(command).lines().filter(line -> line.startsWith("chat: "))
                .map(line -> line.substring(6)).collect(Collectors.joining("\n"));
    }

    @Test
    void agriculturaReportsFarmlandUnderThePlayer() throws Exception {
        var player = TestServer.host().player();
        var level = TestServer.host().server().overworld();
        var below = player.blockPosition().below();
        var previous = level.getBlockState(below);
        // The block under the player is put back in finally, so later tests on the same host stand
        // on their original ground.
        try {
            level.setBlock(below, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            // Over stone the command answers with the bare inspect_none key and no arguments.
            assertEquals("agriculture.braritec_rpg.inspect_none", told("/agricultura"));
            level.setBlock(below, Blocks.FARMLAND.defaultBlockState(), Block.UPDATE_ALL);
            String answer = told("/agricultura");
            // Over fresh farmland the report opens with the arguments 0 and 4 and then a family
            // key; only this prefix is checked, so the family it names can be any.
            assertTrue(answer.startsWith("agriculture.braritec_rpg.inspect[0, 4, agriculture.braritec_rpg.family."), answer);
        } finally {
            level.setBlock(below, previous, Block.UPDATE_ALL);
        }
    }

    @Test
    void scoreAddsEachBonusOnlyWhenItApplies() {
        // The two plots differ only in their last value, 0 against 50, and both were last planted
        // with GRAIN.
        SoilPlot fresh = new SoilPlot("minecraft:overworld", 1L, 2, CropFamily.GRAIN, 0L);
        SoilPlot used = new SoilPlot("minecraft:overworld", 1L, 2, CropFamily.GRAIN, 50L);
        // From the base of 20, the used plot with a different family gains 20 (40), the same
        // family gains nothing (20), and autumn, 0.3 and a greenhouse together lift the
        // different-family score to 80.
        assertEquals(20, AgricultureRules.score(fresh, CropFamily.ROOT, Season.WINTER, 1.5F, false));
        assertEquals(40, AgricultureRules.score(used, CropFamily.ROOT, Season.WINTER, 1.5F, false));
        assertEquals(20, AgricultureRules.score(used, CropFamily.GRAIN, Season.WINTER, 1.5F, false));
        assertEquals(80, AgricultureRules.score(used, CropFamily.ROOT, Season.AUTUMN, 0.3F, true));
    }

    @Test
    void yieldQualityAndGrowthBands() {
        // Bands by score: no bonus yield below 25, one from 25, two at 55; high quality from 45
        // (44 is not); a growth input of 200 gives a 35 percent bonus.
        assertEquals(0, AgricultureRules.bonusYield(24));
        assertEquals(1, AgricultureRules.bonusYield(25));
        assertEquals(2, AgricultureRules.bonusYield(55));
        assertFalse(AgricultureRules.highQuality(44));
        assertTrue(AgricultureRules.highQuality(45));
        assertEquals(35, AgricultureRules.growthBonusPercent(200));
    }
}
