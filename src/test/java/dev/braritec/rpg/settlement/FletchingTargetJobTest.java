/*
 * Checks a fletching contract's target shot as a player makes it: the contract taken at a fletching table (sneak-use,
 * click 21), an arrow drawn and loosed from a bow flies (AbstractArrow's tick) into a target block 14 blocks away, where
 * the block hears of the hit (TargetBlock.onProjectileHit, FletchingTargetMixin) and the contract counts it.
 */
package dev.braritec.rpg.settlement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import dev.braritec.rpg.settlement.fletching.FletchingService;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class FletchingTargetJobTest {
    @Test
    void anArrowStrikingATargetCountsForTheContract() {
        IndustryAdmission.at(6700, 3000, () -> {
            var player = TestServer.host().player();
            try {
                TestServer.run("place minecraft:fletching_table ~1 ~ ~");
                TestServer.run("sneak on");
                TestServer.run("use ~1 ~ ~");
                TestServer.run("sneak off");
                assertTrue(TestServer.run("click 21").contains("fletching.braritec_rpg.journal"));
                TestServer.run("close");
                TestServer.run("place minecraft:target ~ ~ ~14");
                TestServer.run("place minecraft:target ~ ~1 ~14");
                TestServer.run("hold minecraft:arrow 4");
                TestServer.run("swap");
                TestServer.run("hold minecraft:bow");
                TestServer.run("use");
                TestServer.run("tick 20");
                TestServer.run("release");
                TestServer.run("tick 10");
                assertEquals(1, FletchingService.record(player).hits());
            } finally {
                player.level().getEntitiesOfClass(AbstractArrow.class, new AABB(player.blockPosition()).inflate(20)).forEach(AbstractArrow::discard);
                TestServer.run("fill minecraft:air ~ ~ ~14 ~ ~1 ~14");
                // The contract is given up at the table (click 25), as it was before.
                TestServer.run("sneak on");
                TestServer.run("use ~1 ~ ~");
                TestServer.run("sneak off");
                TestServer.run("click 25");
                TestServer.run("close");
                TestServer.run("place minecraft:air ~1 ~ ~");
            }
        });
    }
}
