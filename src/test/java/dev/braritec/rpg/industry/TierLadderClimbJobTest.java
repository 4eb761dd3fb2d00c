/*
 * Checks a mob climbing a tier ladder (LivingEntity.handleRelativeFrictionAndCalculateMovement's
 * climb, through TierLadderMovementMixin): a zombie chasing the player, who stands on a wall three
 * blocks high, walks into the iron ladder on the wall's face, climbs it and steps onto the wall,
 * where a jump alone never takes it.
 */
package dev.braritec.rpg.industry;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class TierLadderClimbJobTest {
    @Test
    void aZombieClimbsTheLadderToThePlayerOnTheWall() {
        IndustryAdmission.at(6200, 3100, () -> {
            var player = TestServer.host().player();
            Zombie zombie = null;
            try {
                TestServer.run("fill minecraft:stone 6203 70 3098 6204 72 3102");
                TestServer.run("fill braritec_rpg:iron_ladder[facing=west] 6202 70 3100 6202 72 3100");
                TestServer.run("move 6203 73 3100");
                TestServer.run("summon minecraft:zombie 6198 70 3100");
                zombie = player.level().getEntitiesOfClass(Zombie.class, new AABB(6190, 60, 3090, 6210, 80, 3110)).getFirst();
                for (int tick = 0; tick < 200 && !(zombie.getY() >= 72.99 && zombie.getX() > 6203.0); tick++) TestServer.run("tick 1");
                assertTrue(zombie.getY() >= 72.99 && zombie.getX() > 6203.0, "zombie at " + zombie.position());
            } finally {
                if (zombie != null) zombie.discard();
                player.setHealth(player.getMaxHealth());
                TestServer.run("fill minecraft:air 6202 70 3098 6204 72 3102");
            }
        });
    }
}
