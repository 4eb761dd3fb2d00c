/*
 * Checks the seasonal spawn variants: a summer desert zombie becomes a husk for some salts and not
 * others (always the same for one salt), only the matching season and biome swap, and bad queries
 * are refused.
 */
package dev.braritec.rpg.season;

import dev.braritec.rpg.spawn.SpawnDirector;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SeasonSpawnRulesTest {
    @Test
    void onlyTheMatchingSeasonAndBiomeSwapSomeOfTheTime() {
        int husks = 0;
        for (long salt = 0; salt < 1_000; salt++) {
            String chosen = SeasonSpawnRules.species(Season.SUMMER, SpawnDirector.BiomeGroup.DESERT, "minecraft:zombie", salt);
            assertEquals(chosen, SeasonSpawnRules.species(Season.SUMMER, SpawnDirector.BiomeGroup.DESERT, "minecraft:zombie", salt));
            if (chosen.equals("minecraft:husk")) husks++;
            assertEquals("minecraft:zombie", SeasonSpawnRules.species(Season.WINTER, SpawnDirector.BiomeGroup.DESERT, "minecraft:zombie", salt));
            assertEquals("minecraft:creeper", SeasonSpawnRules.species(Season.SUMMER, SpawnDirector.BiomeGroup.DESERT, "minecraft:creeper", salt));
        }
        assertTrue(husks > 600 && husks < 800, "husks " + husks);
        assertThrows(IllegalArgumentException.class, () -> SeasonSpawnRules.species(Season.SUMMER, SpawnDirector.BiomeGroup.DESERT, " ", 1L));
        assertThrows(IllegalArgumentException.class, () -> SeasonSpawnRules.species(null, SpawnDirector.BiomeGroup.DESERT, "minecraft:zombie", 1L));
    }
}
