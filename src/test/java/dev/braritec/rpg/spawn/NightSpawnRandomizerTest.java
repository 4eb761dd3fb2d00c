/*
 * Checks the night spawn randomizer on ALLOW_LOAD: overworld spawns in daylight load untouched,
 * once the day has ticked into the night the level's natural spawns near the player get past the daylight check, Nether zombies
 * either keep their species with a plan or are vetoed and queued, and the level tick drains the queue.
 */
package dev.braritec.rpg.spawn;

import dev.braritec.rpg.TestServer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NightSpawnRandomizerTest {

    private static long count(SpawnDirectorMetrics.Outcome outcome) {
        return SpawnDirectorMetrics.snapshot(0).count(outcome);
    }

    /** The overworld outcomes the randomizer records once a spawn got past the daylight check. */
    private static long vetted() {
        return count(SpawnDirectorMetrics.Outcome.WORLD_VANILLA) + count(SpawnDirectorMetrics.Outcome.WORLD_SAME_SPECIES)
                + count(SpawnDirectorMetrics.Outcome.WORLD_QUEUED) + count(SpawnDirectorMetrics.Outcome.WORLD_REJECT_CAP)
                + count(SpawnDirectorMetrics.Outcome.WORLD_REJECT_INVALID);
    }

    @Test
    void daylightOverworldSpawnsAreLeftAlone() {
        var level = TestServer.host().server().overworld();
        Zombie day = new Zombie(EntityTypes.ZOMBIE, level);
        day.setPos(1490.5, 70, 3490.5);
        long daylight = count(SpawnDirectorMetrics.Outcome.WORLD_REJECT_DAYLIGHT);
        long time = level.getDayTime();
        level.setDayTime(1000);
        try {
            assertTrue(ServerEntityEvents.ALLOW_LOAD.invoker().allowLoad(day, level, EntitySpawnReason.NATURAL, false));
        } finally {
            level.setDayTime(time);
        }
        assertEquals(daylight + 1, count(SpawnDirectorMetrics.Outcome.WORLD_REJECT_DAYLIGHT));
        assertNull(day.getAttached(SpawnDirectorAttachments.PLAN));
    }

    @Test
    void nightfallNaturalSpawnsNearThePlayerReachTheRandomizer() {
        var level = TestServer.host().server().overworld();
        long time = level.getDayTime();
        long daylight = count(SpawnDirectorMetrics.Outcome.WORLD_REJECT_DAYLIGHT);
        long vetted = vetted();
        // A floor of stone filling the chunk four chunks east of the player, within its simulation distance.
        int x = (TestServer.host().player().getBlockX() & ~15) + 64, y = TestServer.host().player().getBlockY() - 1, z = TestServer.host().player().getBlockZ() & ~15;
        String box = " " + x + " " + y + " " + z + " " + (x + 15) + " " + y + " " + (z + 15);
        Set<Entity> before = new HashSet<>();
        level.getAllEntities().forEach(before::add);
        var rules = level.getGameRules();
        try {
            rules.set(GameRules.SPAWN_MONSTERS, true, level.getServer());
            TestServer.run("fill minecraft:stone" + box);
            level.setDayTime(12900);
            TestServer.run("tick 300");
            assertEquals(13200, level.getDayTime());
            assertEquals(daylight, count(SpawnDirectorMetrics.Outcome.WORLD_REJECT_DAYLIGHT));
            assertTrue(vetted() > vetted);
        } finally {
            rules.set(GameRules.SPAWN_MONSTERS, false, level.getServer());
            level.setDayTime(time);
            TestServer.run("fill minecraft:air" + box);
            level.getAllEntities().forEach(entity -> { if (!before.contains(entity)) entity.discard(); });
        }
    }

    @Test
    void netherZombiesArePlannedOrQueuedAndFlushed() {
        var level = TestServer.host().server().getLevel(Level.NETHER);
        // A tick first settles any spawn an earlier test left queued (a natural zombie of its own at night), so the tick below
        // settles only this test's zombie's plan.
        TestServer.run("tick 1");
        long queued = count(SpawnDirectorMetrics.Outcome.WORLD_QUEUED);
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
        // Counted after the loop: a zombie whose replacement can't stand here is recorded invalid at once.
        long settled = count(SpawnDirectorMetrics.Outcome.WORLD_SPAWNED) + count(SpawnDirectorMetrics.Outcome.WORLD_REJECT_INVALID);
        TestServer.run("tick 1");
        assertEquals(settled + 1, count(SpawnDirectorMetrics.Outcome.WORLD_SPAWNED) + count(SpawnDirectorMetrics.Outcome.WORLD_REJECT_INVALID));
        level.getAllEntities().forEach(entity -> { if (entity.blockPosition().getX() == 1500) entity.discard(); });
    }
}
