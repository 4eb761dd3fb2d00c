/*
 * Checks a fatal hit that isn't /kill (WoundedLivingMixin on LivingEntity.checkTotemDeathProtection): a player at low
 * health standing in lava takes the lava's hurt in its tick and is downed, held at one health, instead of dying.
 */
package dev.braritec.rpg.industry.wounded;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.world.entity.Pose;
import org.junit.jupiter.api.Test;

class WoundedLavaJobTest {
    @Test
    void lavaDownsAPlayerAtLowHealth() {
        IndustryAdmission.at(6500, 3000, () -> {
            var player = TestServer.host().player();
            try {
                player.setHealth(3.0F);
                TestServer.run("place minecraft:lava ~ ~ ~");
                TestServer.run("tick 1");
                assertTrue(WoundedService.down(player));
                assertEquals(1.0F, player.getHealth());
                assertTrue(player.isAlive());
            } finally {
                TestServer.run("fill minecraft:air ~-4 ~ ~-4 ~4 ~ ~4");
                WoundedService.died(player);
                player.clearFire();
                player.setHealth(player.getMaxHealth());
                player.setPose(Pose.STANDING);
                TestServer.run("tick 0");
            }
        });
    }
}
