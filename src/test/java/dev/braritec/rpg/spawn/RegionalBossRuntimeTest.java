/*
 * Checks regional bosses: a catalogue boss spawns with its regional data and phase name, the
 * "regional_bosses" pass moves it to a later phase when its health drops (never back), and an
 * unknown boss id spawns nothing.
 */
package dev.braritec.rpg.spawn;

import standin.host.Printed;
import dev.braritec.rpg.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RegionalBossRuntimeTest {

    @Test
    void bossPhasesRiseWithDamage() {
        var level = TestServer.host().server().overworld();
        var player = TestServer.host().player();
        String id = SpecialEncounterCatalog.bosses().getFirst().id();
        BlockPos pos = new BlockPos(1590, 71, 1590);
        level.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), 3);
        var boss = RegionalBossRuntime.spawnForTest(level, pos, id, player);
        assertNotNull(boss);
        assertEquals(id, RegionalBossAttachments.get(boss).bossId());
        assertEquals(1, RegionalBossAttachments.get(boss).phase());
        assertTrue(Printed.text(boss.getCustomName()).contains("encounter.braritec_rpg.name." + id));
        boss.setHealth(boss.getMaxHealth() * 0.1F);
        TestServer.run("tick 5");
        int phase = RegionalBossAttachments.get(boss).phase();
        assertTrue(phase > 1);
        boss.setHealth(boss.getMaxHealth());
        TestServer.run("tick 5");
        assertEquals(phase, RegionalBossAttachments.get(boss).phase());
        assertNull(RegionalBossRuntime.spawnForTest(level, pos, "no_such_boss", player));
        boss.discard();
        TestServer.run("tick 5");
        level.setBlock(pos.below(), Blocks.AIR.defaultBlockState(), 3);
    }
}
