/*
 * Checks the local temperature query other systems use: exposed overworld places cool with height
 * above 96, while Nether places keep their biome temperature and full energy recovery.
 */
package dev.braritec.rpg.season;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SeasonClimateServiceTest {
    @Test
    void overworldCoolsWithHeightAndTheNetherKeepsItsBiomeTemperature() {
        var server = TestServer.host().server();
        var overworld = server.overworld();
        var nether = server.getLevel(Level.NETHER);
        BlockPos low = new BlockPos(1250, 90, 3250);
        BlockPos high = new BlockPos(1250, 150, 3250);
        float drop = SeasonClimateService.localTemperature(overworld, high, false) - SeasonClimateService.localTemperature(overworld, low, false);
        assertEquals(-0.108F, drop, 1e-4);
        assertEquals(nether.getBiome(high).value().getBaseTemperature(), SeasonClimateService.localTemperature(nether, high, false), 1e-6);
    }
}
