/*
 * Checks RPG profiles for new hostile mobs through the ALLOW_LOAD event: a fresh natural spawn
 * gets a profile and loot state once, and mobs read from disk are left untouched.
 */
package dev.braritec.rpg.enemy;

import dev.braritec.rpg.TestServer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Drives the ALLOW_LOAD listener through the Fabric event invoker instead of a real spawn, then
 * reads the results back through EnemyAttachments. The same zombie is loaded twice to show the
 * first profile object is kept, and a second zombie with the stored flag set shows that loads from
 * disk get nothing.
 */
class EnemyRpgServiceTest {

    @Test
    void freshHostileSpawnsGetAProfileOnce() {
        var level = TestServer.host().server().overworld();
        Zombie zombie = new Zombie(EntityTypes.ZOMBIE, level);
        zombie.setPos(40, 0, 40);
        // The last argument false marks a new entity rather than one read from storage, which is
        // the only case that gets a profile; the listener must also return true so the zombie
        // still loads.
        assertTrue(ServerEntityEvents.ALLOW_LOAD.invoker().allowLoad(zombie, level, EntitySpawnReason.NATURAL, false));
        EnemyProfile profile = EnemyAttachments.profile(zombie);
        assertEquals("NATURAL", profile.origin());
        assertNotNull(zombie.getAttached(EnemyAttachments.LOOT_STATE));
        // Second load of the same zombie: the assertSame below passes only if the listener leaves
        // the existing profile in place instead of building a new one.
        ServerEntityEvents.ALLOW_LOAD.invoker().allowLoad(zombie, level, EntitySpawnReason.NATURAL, false);
        assertSame(profile, EnemyAttachments.profile(zombie));
        Zombie stored = new Zombie(EntityTypes.ZOMBIE, level);
        // The stored flag is true here, so the listener lets the zombie load but attaches no
        // profile, and profile() then gives null.
        assertTrue(ServerEntityEvents.ALLOW_LOAD.invoker().allowLoad(stored, level, EntitySpawnReason.NATURAL, true));
        assertNull(EnemyAttachments.profile(stored));
    }
}
