/*
 * Checks that an allow-listed melee mob added to the level gets one pillar-building goal when it
 * loads, that other mobs get none, and that the goal stays idle without a target.
 */
package dev.braritec.rpg.enemy.pillar;

import dev.braritec.rpg.TestServer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.monster.zombie.Zombie;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class MeleePillarServiceTest {

    private static long pillarGoals(Mob mob) {
        return mob.getGoalSelector().getAvailableGoals().stream().filter(goal -> goal.getGoal() instanceof MeleePillarGoal).count();
    }

    @Test
    void meleeMobsGetOnePillarGoal() {
        var level = TestServer.host().server().overworld();
        Zombie zombie = new Zombie(EntityTypes.ZOMBIE, level);
        zombie.setPos(1510, 70, 1510);
        Cow cow = new Cow(EntityTypes.COW, level);
        cow.setPos(1512, 70, 1510);
        try {
            level.addFreshEntity(zombie);
            assertEquals(1, pillarGoals(zombie));
            var goal = zombie.getGoalSelector().getAvailableGoals().stream().filter(g -> g.getGoal() instanceof MeleePillarGoal).findFirst().orElseThrow().getGoal();
            assertFalse(goal.canUse());
            level.addFreshEntity(cow);
            assertEquals(0, pillarGoals(cow));
        } finally {
            zombie.discard();
            cow.discard();
        }
    }
}
