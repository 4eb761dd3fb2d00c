/*
 * Checks that a held weapon's attribute modifiers apply (LivingEntity's tick takes the equipment's
 * modifiers on): the player holding an iron sword, through the host's hold, tick and attack, hits a
 * zombie for the sword's attack damage, not a bare hand's 1. (In this package, after the companion
 * tests, as the hit starts the player's 15-second combat window.)
 */
package dev.braritec.rpg.industry.weapons;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import org.junit.jupiter.api.Test;

class SwordDamageJobTest {
    @Test
    void aSwordHitDealsItsAttackDamage() {
        IndustryAdmission.at(2480, 4780, () -> {
            var level = TestServer.host().server().overworld();
            Zombie zombie = EntityTypes.ZOMBIE.spawn(level, new BlockPos(2482, 70, 4780), EntitySpawnReason.COMMAND);
            zombie.setNoAi(true);
            try {
                TestServer.run("hold minecraft:iron_sword");
                TestServer.run("tick 20");
                float before = zombie.getHealth();
                TestServer.run("attack ~2 ~ ~");
                assertTrue(before - zombie.getHealth() > 4.0F, "damage " + (before - zombie.getHealth()));
            } finally {
                zombie.discard();
            }
        });
    }
}
