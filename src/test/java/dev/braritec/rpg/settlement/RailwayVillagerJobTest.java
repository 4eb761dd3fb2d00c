/*
 * Checks the railway job taken at a desk (vanilla's job-site acquisition and AssignProfessionFromJobSite,
 * guarded by RailwayVillagerJobMixin): an unemployed villager beside a free railway desk on open land takes
 * it as its job site and becomes a railway worker (RailwayVillager.railway).
 */
package dev.braritec.rpg.settlement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import dev.braritec.rpg.industry.rail.RailwayVillager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.villager.Villager;
import org.junit.jupiter.api.Test;

class RailwayVillagerJobTest {
    @Test
    void anUnemployedVillagerBesideARailwayDeskTakesItsJob() {
        IndustryAdmission.at(15430, -15410, () -> {
            var player = TestServer.host().player();
            var around = player.getBoundingBox().inflate(8.0);
            try {
                TestServer.run("place braritec_rpg:railway_signal_desk ~3 ~ ~");
                TestServer.run("summon minecraft:villager ~4 ~ ~");
                Villager villager = player.level().getEntitiesOfClass(Villager.class, around).getFirst();
                assertTrue(TestServer.run("tick 5").contains("entity event: 14 on entity " + villager.getId()));
                assertTrue(RailwayVillager.railway(villager));
                assertEquals(player.blockPosition().offset(3, 0, 0), villager.getBrain().getMemory(MemoryModuleType.JOB_SITE).orElseThrow().pos());
            } finally {
                player.level().getEntitiesOfClass(Villager.class, around).forEach(Entity::discard);
            }
        });
    }
}
