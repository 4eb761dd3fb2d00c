/*
 * Checks mounted formations: a spider rider formation spawns a linked spider for a zombie (only
 * once), the "mounted_links" pass seats the zombie on it after the tracking delay, and a
 * death in the pair unlinks both.
 */
package dev.braritec.rpg.enemy.mount;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.enemy.EnemyProfile;
import dev.braritec.rpg.enemy.EnemyProfileGenerator;
import dev.braritec.rpg.enemy.EnemyRarity;
import dev.braritec.rpg.enemy.EnemyRuntime;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Builds the formation by calling MountedEnemyService directly on a zombie that is already in the
 * level, then follows the link both ways through EnemyRuntime.formation and level.getEntity on the
 * companion id. Seating is left to the server loop, so the test advances ticks through TestServer
 * before it checks the vehicle. The finally block dismounts and discards both mobs so later tests
 * in the shared level start without them.
 */
class MountedEnemyServiceTest {

    @Test
    void spiderRiderFormsRidesAndUnlinksOnDeath() {
        var level = TestServer.host().server().overworld();
        Zombie zombie = new Zombie(EntityTypes.ZOMBIE, level);
        zombie.setUUID(UUID.fromString("00000000-0000-0000-0000-000000001470"));
        zombie.setPos(1470.5, 70, 3470.5);
        level.addFreshEntity(zombie);
        Entity spider = null;
        try {
            // A fixed seed and fixed COMMON rarity give the same profile on every run.
            EnemyProfile profile = EnemyProfileGenerator.generateFixedRarityForMob(1470L, "NATURAL", EnemyRarity.COMMON, true, zombie);
            assertTrue(MountedEnemyService.createSpiderRider(level, zombie, profile));
            MountedFormationData formation = EnemyRuntime.formation(zombie);
            assertEquals(FormationRole.RIDER, formation.role());
            spider = level.getEntity(formation.companionId());
            assertEquals(FormationRole.MOUNT, EnemyRuntime.formation(spider).role());
            // A second call on a zombie that already has a formation returns false instead of
            // spawning another spider.
            assertFalse(MountedEnemyService.createSpiderRider(level, zombie, profile));
            // Seating happens on a later server tick, not inside createSpiderRider, so getVehicle
            // is only checked after three ticks have run.
            TestServer.run("tick 3");
            assertSame(spider, zombie.getVehicle());
            // Only the rider dies, yet both formation entries must be gone, so the death handler
            // also clears the spider's side.
            zombie.die(level.damageSources().generic());
            assertNull(EnemyRuntime.formation(zombie));
            assertNull(EnemyRuntime.formation(spider));
        } finally {
            zombie.stopRiding();
            zombie.discard();
            if (spider != null) spider.discard();
            TestServer.run("tick 0");
        }
    }
}
