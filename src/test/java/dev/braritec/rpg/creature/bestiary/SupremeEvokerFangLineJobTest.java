/*
 * Checks a canonical boss's half-health phase (CanonicalActions.phaseAction, CanonicalFangs.launch in BestiaryAttackGoal):
 * a supreme evoker summoned with {Health:80f}, read as a float and kept under its max health, has 80 of 170 and, fighting
 * the player, turns to its fang line, whose evoker fangs rise toward the player.
 */
package dev.braritec.rpg.creature.bestiary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.projectile.EvokerFangs;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class SupremeEvokerFangLineJobTest {
    @Test
    void aSupremeEvokerAtHalfHealthCastsItsFangLine() {
        IndustryAdmission.at(6260, 3400, () -> {
            var player = TestServer.host().player();
            AABB around = new AABB(player.blockPosition()).inflate(24);
            TestServer.run("summon braritec_rpg:dungeons_supreme_evoker ~ ~ ~3 {Health:80f}");
            try {
                PathfinderMob evoker = player.level().getEntitiesOfClass(PathfinderMob.class, around, mob -> true).getFirst();
                assertEquals("80.0/170.0", evoker.getHealth() + "/" + evoker.getMaxHealth());
                boolean fangs = false;
                for (int step = 0; step < 80 && !fangs; step++) {
                    TestServer.run("tick 5");
                    fangs = !player.level().getEntitiesOfClass(EvokerFangs.class, around).isEmpty();
                }
                assertTrue(fangs, "no fang line within 400 ticks");
            } finally {
                player.level().getEntitiesOfClass(PathfinderMob.class, around, mob -> true).forEach(PathfinderMob::discard);
                player.level().getEntitiesOfClass(EvokerFangs.class, around).forEach(EvokerFangs::discard);
                player.setHealth(player.getMaxHealth());
            }
        });
    }
}
