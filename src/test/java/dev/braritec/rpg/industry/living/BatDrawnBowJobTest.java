/*
 * Checks a bat fleeing a drawn bow (BatSupportService's pulse -> LivingAmbient.bat, then the bat's
 * own flight): a bat summoned hanging from a ceiling six blocks from the player (BatFlags) stays there
 * until the player draws a bow; then it is pushed straight away from the player at its pulse and keeps
 * that motion, flying on away over the next two ticks.
 */
package dev.braritec.rpg.industry.living;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class BatDrawnBowJobTest {
    @Test
    void aBatFliesAwayFromADrawnBow() {
        IndustryAdmission.at(6300, 3200, () -> {
            var player = TestServer.host().player();
            Bat bat = null;
            try {
                TestServer.run("fill minecraft:stone ~4 ~3 ~-2 ~8 ~3 ~2");
                TestServer.run("summon minecraft:bat ~6 ~2 ~ {BatFlags:1b}");
                bat = player.level().getEntitiesOfClass(Bat.class, new AABB(player.blockPosition()).inflate(8)).getFirst();
                TestServer.run("tick 40");
                assertTrue(bat.isResting() && bat.blockPosition().equals(player.blockPosition().offset(6, 2, 0)), "bat at " + bat.position());
                TestServer.run("hold minecraft:arrow 4");
                TestServer.run("swap");
                TestServer.run("hold minecraft:bow");
                TestServer.run("use");
                // The pulse sets the bat's motion to a quarter block a tick straight away from the player, plus a lift.
                Vec3 away = null;
                for (int tick = 0; tick < 120 && away == null; tick++) {
                    TestServer.run("tick 1");
                    Vec3 push = bat.position().subtract(player.position()).normalize().scale(0.25).add(0.0, 0.12, 0.0);
                    if (bat.getDeltaMovement().distanceToSqr(push) < 1.0E-12) away = new Vec3(push.x, 0.0, push.z).normalize();
                }
                assertTrue(away != null, "no push, bat at " + bat.position());
                Vec3 start = bat.position();
                TestServer.run("tick 2");
                double fled = bat.position().subtract(start).dot(away);
                assertTrue(fled > 0.2, "fled " + fled);
            } finally {
                TestServer.run("release");
                TestServer.run("fill minecraft:air ~4 ~3 ~-2 ~8 ~3 ~2");
                if (bat != null) bat.discard();
                player.level().getEntitiesOfClass(AbstractArrow.class, new AABB(player.blockPosition()).inflate(30)).forEach(AbstractArrow::discard);
            }
        });
    }
}
