/*
 * Checks the announced melee strike (AnnouncedMeleeMixin on MeleeAttackGoal.checkAndPerformAttack) as the server runs it:
 * a zombie summoned near the player picks it as target, walks to it (its navigation's path), winds up (the WINDUP pose)
 * instead of hitting at once, and lands the hit once the wind-up is over.
 */
package dev.braritec.rpg.mobai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import dev.braritec.rpg.mobai.life.LivingWorldPose;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class AnnouncedMeleeJobTest {
    @Test
    void aZombieWalksUpWindsUpAndThenHits() {
        IndustryAdmission.at(6100, 3000, () -> {
            var player = TestServer.host().player();
            TestServer.run("summon minecraft:zombie ~ ~ ~4");
            Zombie zombie = player.level().getEntitiesOfClass(Zombie.class, new AABB(player.blockPosition()).inflate(6)).getFirst();
            try {
                int ticks = 0;
                while (LivingWorldPose.of(zombie) != LivingWorldPose.WINDUP && ticks++ < 200) TestServer.run("tick 1");
                assertEquals(LivingWorldPose.WINDUP, LivingWorldPose.of(zombie));
                assertTrue(zombie.distanceTo(player) < 2.0F, "walked up to " + zombie.distanceTo(player));
                assertEquals(player.getMaxHealth(), player.getHealth());
                TestServer.run("tick 8");
                assertTrue(player.getHealth() < player.getMaxHealth());
            } finally {
                zombie.discard();
                player.setHealth(player.getMaxHealth());
            }
        });
    }
}
