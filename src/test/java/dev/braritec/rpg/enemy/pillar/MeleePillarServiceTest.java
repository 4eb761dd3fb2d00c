/*
 * Checks that loading an allow-listed melee mob gives it one pillar-building goal (not a second
 * on reload), that other mobs get none, and that the goal stays idle without a target.
 */
package dev.braritec.rpg.enemy.pillar;

import dev.braritec.rpg.TestServer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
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
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(zombie, level);
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(zombie, level);
        assertEquals(1, pillarGoals(zombie));
        var goal = zombie.getGoalSelector().getAvailableGoals().stream().filter(g -> g.getGoal() instanceof MeleePillarGoal).findFirst().orElseThrow().getGoal();
        assertFalse(goal.canUse());
        Cow cow = new Cow(EntityTypes.COW, level);
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(cow, level);
        assertEquals(0, pillarGoals(cow));
    }
}
