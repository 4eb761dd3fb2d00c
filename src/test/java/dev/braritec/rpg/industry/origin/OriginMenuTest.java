/*
 * Checks opening the origin introductions from a villager (OriginService.open): an adult villager
 * within reach opens the origin menu, and a baby villager opens nothing.
 */
package dev.braritec.rpg.industry.origin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import org.junit.jupiter.api.Test;

class OriginMenuTest {
    /* Adult: menu; baby: nothing. */
    @Test
    void villagerOpensOrigins() {
        IndustryAdmission.at(2140, 4030, () -> {
            ServerPlayer p = TestServer.host().player();
            Villager villager = new Villager(EntityTypes.VILLAGER, p.level());
            villager.setPos(2142.5, 70, 4030.5);
            OriginService.open(p, villager);
            assertTrue(TestServer.run("tick 1").contains("menu: origin.braritec_rpg.title"));
            p.closeContainer();
            villager.setBaby(true);
            OriginService.open(p, villager);
            assertFalse(TestServer.run("tick 1").contains("menu:"));
        });
    }
}
