/*
 * Checks the night spawn randomizer on ALLOW_LOAD: overworld spawns in daylight load untouched,
 * at midnight the overworld's sky is dark enough for them to be planned or queued, Nether zombies
 * either keep their species with a plan or are vetoed and queued, and the level tick drains the queue.
 */
package dev.braritec.rpg.spawn;

import dev.braritec.rpg.TestServer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NightSpawnRandomizerTest {

    private static long count(SpawnDirectorMetrics.Outcome outcome) {
        return SpawnDirectorMetrics.snapshot(0).count(outcome);
    }

    @Test
    void daylightOverworldSpawnsAreLeftAlone() {
        var level = TestServer.host().server().overworld();
        Zombie day = new Zombie(EntityTypes.ZOMBIE, level);
        day.setPos(1490.5, 70, 3490.5);
        long daylight = count(SpawnDirectorMetrics.Outcome.WORLD_REJECT_DAYLIGHT);
        assertTrue(ServerEntityEvents.ALLOW_LOAD.invoker().allowLoad(day, level, EntitySpawnReason.NATURAL, false));
        assertEquals(daylight + 1, count(SpawnDirectorMetrics.Outcome.WORLD_REJECT_DAYLIGHT));
        assertNull(day.getAttached(SpawnDirectorAttachments.PLAN));
    }

    @Test
    void midnightOverworldSpawnsAreNotRefusedForDaylight() {
        var level = TestServer.host().server().overworld();
        long time = level.getDayTime();
        long daylight = count(SpawnDirectorMetrics.Outcome.WORLD_REJECT_DAYLIGHT);
        try {
            level.setDayTime(18000);
            Zombie night = new Zombie(EntityTypes.ZOMBIE, level);
            night.setPos(1510.5, 70, 3510.5);
            ServerEntityEvents.ALLOW_LOAD.invoker().allowLoad(night, level, EntitySpawnReason.NATURAL, false);
            assertEquals(daylight, count(SpawnDirectorMetrics.Outcome.WORLD_REJECT_DAYLIGHT));
            TestServer.run("tick 1");
        } finally {
            level.setDayTime(time);
            level.getAllEntities().forEach(entity -> { if (entity.blockPosition().getX() == 1510) entity.discard(); });
        }
    }

    @Test
    void netherZombiesArePlannedOrQueuedAndFlushed() {
        var level = TestServer.host().server().getLevel(Level.NETHER);
        long queued = count(SpawnDirectorMetrics.Outcome.WORLD_QUEUED);
        long settled = count(SpawnDirectorMetrics.Outcome.WORLD_SPAWNED) + count(SpawnDirectorMetrics.Outcome.WORLD_REJECT_INVALID);
        boolean vetoed = false;
        for (int i = 0; i < 200 && !vetoed; i++) {
            Zombie zombie = new Zombie(EntityTypes.ZOMBIE, level);
            zombie.setUUID(new UUID(1500, i));
            zombie.setPos(1500.5, 70, 3500.5);
            vetoed = !ServerEntityEvents.ALLOW_LOAD.invoker().allowLoad(zombie, level, EntitySpawnReason.NATURAL, false);
            SpawnDirector.Plan plan = zombie.getAttached(SpawnDirectorAttachments.PLAN);
            if (vetoed) assertNull(plan);
            else assertFalse(plan.replaceSpecies());
        }
        assertTrue(vetoed);
        assertEquals(queued + 1, count(SpawnDirectorMetrics.Outcome.WORLD_QUEUED));
        TestServer.run("tick 1");
        assertEquals(settled + 1, count(SpawnDirectorMetrics.Outcome.WORLD_SPAWNED) + count(SpawnDirectorMetrics.Outcome.WORLD_REJECT_INVALID));
        level.getAllEntities().forEach(entity -> { if (entity.blockPosition().getX() == 1500) entity.discard(); });
    }
}
