/*
 * Checks a shulker's shot as the server runs it (the mod's ShulkerPressureGoal winds up and fires a ShulkerBullet, whose
 * tick BreakableAnchorMixin and BallistaAnchorMixin watch): the bullet homes in on the player and its hit makes it levitate.
 */
package dev.braritec.rpg.mobai;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.entity.projectile.ShulkerBullet;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class ShulkerBulletJobTest {
    @Test
    void aShulkersBulletMakesThePlayerLevitate() {
        IndustryAdmission.at(6300, 3000, () -> {
            var player = TestServer.host().player();
            AABB around = new AABB(player.blockPosition()).inflate(16);
            TestServer.run("summon minecraft:shulker ~ ~ ~4");
            try {
                TestServer.run("tick 120");
                assertTrue(player.hasEffect(MobEffects.LEVITATION));
            } finally {
                player.level().getEntitiesOfClass(Shulker.class, around).forEach(Shulker::discard);
                player.level().getEntitiesOfClass(ShulkerBullet.class, around).forEach(ShulkerBullet::discard);
                player.removeAllEffects();
                player.setHealth(player.getMaxHealth());
            }
        });
    }
}
