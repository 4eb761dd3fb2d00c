/*
 * Checks the evoker's summon spell as the server runs it (Evoker's EvokerSummonSpellGoal, where CanonicalVexDescendantMixin
 * wraps the vex's spawn): an evoker summoned near the player takes it as target and, within its casting interval, casts
 * vexes beside it.
 */
package dev.braritec.rpg.creature;

import static org.junit.jupiter.api.Assertions.assertFalse;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.monster.illager.Evoker;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class EvokerVexJobTest {
    @Test
    void anEvokerCastsVexesAtThePlayer() {
        IndustryAdmission.at(6200, 3000, () -> {
            var player = TestServer.host().player();
            AABB around = new AABB(player.blockPosition()).inflate(24);
            TestServer.run("summon minecraft:evoker ~ ~ ~3");
            try {
                TestServer.run("tick 400");
                assertFalse(player.level().getEntitiesOfClass(Vex.class, around).isEmpty());
            } finally {
                player.level().getEntitiesOfClass(Evoker.class, around).forEach(Evoker::discard);
                player.level().getEntitiesOfClass(Vex.class, around).forEach(Vex::discard);
                player.setHealth(player.getMaxHealth());
            }
        });
    }
}
