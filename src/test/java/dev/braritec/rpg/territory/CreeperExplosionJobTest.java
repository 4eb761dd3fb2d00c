/*
 * Checks a creeper lit with flint and steel as a player does it (the interact verb: UseEntityCallback, where the siege
 * ignition attribution listens, then the creeper's own interaction): it swells, explodes through Level.explode and
 * ServerExplosion (the mod's explosion mixins on the way, FortificationExplosionMixin keeping the blocks as fortifications),
 * hurts the player beside it and is gone.
 */
package dev.braritec.rpg.territory;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import dev.braritec.rpg.industry.wounded.WoundedService;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class CreeperExplosionJobTest {
    @Test
    void aLitCreeperExplodesAndHurtsThePlayer() {
        IndustryAdmission.at(6400, 3000, () -> {
            var player = TestServer.host().player();
            TestServer.run("summon minecraft:creeper ~3 ~ ~");
            try {
                TestServer.run("hold minecraft:flint_and_steel");
                TestServer.run("interact ~3 ~ ~");
                TestServer.run("tick 40");
                assertTrue(player.level().getEntitiesOfClass(Creeper.class, new AABB(player.blockPosition()).inflate(8)).isEmpty());
                assertTrue(player.getHealth() < player.getMaxHealth());
            } finally {
                player.level().getEntitiesOfClass(Creeper.class, new AABB(player.blockPosition()).inflate(8)).forEach(Creeper::discard);
                WoundedService.died(player);
                player.setHealth(player.getMaxHealth());
                player.setPose(Pose.STANDING);
                TestServer.run("tick 0");
            }
        });
    }
}
