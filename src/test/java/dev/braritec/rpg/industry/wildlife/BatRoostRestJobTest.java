/*
 * Checks a bat resting in its roost by day (WildlifeFlight's roost target in the bat's AI step, then the bat's own
 * flight): a bat summoned two blocks below a stone ceiling, with a player near but not close, climbs into the dark air
 * under the stone above it and hangs there.
 */
package dev.braritec.rpg.industry.wildlife;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class BatRoostRestJobTest {
    @Test
    void aBatRestsInItsRoostByDay() {
        IndustryAdmission.at(8900, 8800, () -> {
            var level = TestServer.host().server().overworld();
            long time = level.getDayTime();
            Bat bat = null;
            try {
                TestServer.run("/time set day");
                TestServer.run("fill minecraft:stone 8902 75 8798 8904 75 8802");
                TestServer.run("move 8896 70 8796");
                TestServer.run("summon minecraft:bat 8903 72 8800");
                bat = level.getEntitiesOfClass(Bat.class, new AABB(8903, 72, 8800, 8904, 73, 8801)).getFirst();
                TestServer.run("tick 100");
                assertTrue(bat.isResting() && bat.blockPosition().equals(new BlockPos(8903, 74, 8800)), "bat at " + bat.position() + ", resting " + bat.isResting());
            } finally {
                if (bat != null) bat.discard();
                TestServer.run("fill minecraft:air 8902 75 8798 8904 75 8802");
                level.setDayTime(time);
            }
        });
    }
}
