/*
 * Checks armor-driven variants on mobs: a stored variant tag is reapplied as a health and damage
 * bonus when the mob is read from disk, malformed tags are ignored, species damage is scaled by
 * the variant, non-natural spawns lose the natural mark, and a full queue in one dimension leaves
 * another dimension's natural spawns queued.
 */
package dev.braritec.rpg.spawn;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.enemy.EnemyRuntime;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ArmorSpawnDirectorTest {

    /**
     * Builds an overworld zombie that is never added to the world, placed at a fixed spot and
     * carrying one tag.
     */
    private static Zombie zombie(String tag) {
        Zombie zombie = new Zombie(EntityTypes.ZOMBIE, TestServer.host().server().overworld());
        zombie.setPos(1580, 70, 1420);
        zombie.addTag(tag);
        return zombie;
    }

    @Test
    void storedVariantsAreRestoredOnLoad() {
        var level = TestServer.host().server().overworld();
        // The tag's 40 shows up as a 40% health bonus (base × 1.4), and its 20 as the damage
        // scale, 5.0 × 1.2 = 6.0.
        Zombie stored = zombie(ArmorSpawnDirector.PREFIX + "REINFORCED:40:20:melee");
        float base = stored.getMaxHealth();
        // The load hook the director listens to is fired directly, with a natural reason and a
        // true flag, standing for a mob read from disk.
        ServerEntityEvents.ALLOW_LOAD.invoker().allowLoad(stored, level, EntitySpawnReason.NATURAL, true);
        assertEquals(base * 1.4F, stored.getMaxHealth(), 0.01F);
        assertEquals(6.0F, ArmorSpawnDirector.speciesDamage(stored, 5.0F), 0.001F);
        // A 400 health bonus makes the tag malformed: read gives null and species damage stays at
        // the unscaled 5.0.
        Zombie broken = zombie(ArmorSpawnDirector.PREFIX + "REINFORCED:400:20:melee");
        assertNull(ArmorSpawnDirector.read(broken));
        assertEquals(5.0F, ArmorSpawnDirector.speciesDamage(broken, 5.0F));
        Zombie spawned = zombie(ArmorSpawnDirector.NATURAL);
        // A spawner reason must strip the natural mark the zombie was created with.
        ServerEntityEvents.ALLOW_LOAD.invoker().allowLoad(spawned, level, EntitySpawnReason.SPAWNER, false);
        assertFalse(spawned.entityTags().contains(ArmorSpawnDirector.NATURAL));
    }

    @Test
    void aFullNetherQueueLeavesOverworldSpawnsQueued() {
        var server = TestServer.host().server();
        var nether = server.getLevel(Level.NETHER);
        List<Zombie> queued = new ArrayList<>();
        // Nether fillers are loaded as natural spawns up to the configured per-dimension cap, so
        // that dimension's queue is full before the overworld zombie arrives.
        for (int i = 0; i < EnemyRuntime.config(server).spawnDirector().queueCapPerDimension(); i++) {
            Zombie filler = new Zombie(EntityTypes.ZOMBIE, nether);
            ArmorSpawnDirector.loaded(filler, nether, EntitySpawnReason.NATURAL, false);
            queued.add(filler);
        }
        Zombie overworld = zombie(ArmorSpawnDirector.NATURAL);
        ArmorSpawnDirector.loaded(overworld, server.overworld(), EntitySpawnReason.NATURAL, false);
        // The overworld zombie joins the list only so the finally block discards it with the
        // fillers.
        queued.add(overworld);
        Set<Mob> decided = new HashSet<>();
        // The readiness check is replaced by one that records each mob it is asked about and still
        // answers true, since add || true is always true.
        ArmorSpawnDirector.readiness(mob -> decided.add(mob) || true);
        try {
            // Adding the zombie to the overworld and running 20 ticks gives the director time to
            // reach it despite the full nether queue.
            server.overworld().addFreshEntity(overworld);
            TestServer.run("tick 20");
            assertTrue(decided.contains(overworld));
        } finally {
            // The accept-all check is put back and every queued zombie discarded, then 20 more
            // ticks let the director work through the removals before other tests run.
            ArmorSpawnDirector.readiness(mob -> true);
            queued.forEach(Zombie::discard);
            TestServer.run("tick 20");
        }
    }
}
