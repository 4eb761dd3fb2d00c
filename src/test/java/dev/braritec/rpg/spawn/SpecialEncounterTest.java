/*
 * Checks special encounters for challenge waves: a special mob for the structure context is
 * spawned, named as a special encounter and admitted into the level at the requested spot.
 */
package dev.braritec.rpg.spawn;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SpecialEncounterTest {

    @Test
    void specialMobsSpawnNamedAndAdmitted() {
        var level = TestServer.host().server().overworld();
        BlockPos floor = IndustryAdmission.floor(1470, 3410);
        Mob mob = SpecialEncounterService.spawnForContext(level, floor.above(), "minecraft:desert_pyramid", 1470L, 1000);
        try {
            assertNotNull(mob);
            assertSame(mob, level.getEntity(mob.getUUID()));
            assertTrue(mob.getCustomName().getString().startsWith("encounter.braritec_rpg.special"));
            assertTrue(mob.blockPosition().closerThan(floor.above(), 2));
        } finally {
            if (mob != null) mob.discard();
            TestServer.run("tick 0");
        }
    }
}
