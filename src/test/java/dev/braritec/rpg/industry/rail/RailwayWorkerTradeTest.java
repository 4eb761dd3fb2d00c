/*
 * Checks a railway worker's trades (RailwayVillager.profession, offered through CivicTrades): a railway
 * worker at its desk, with its home bed, offers its level's rail trades and one goes through its trading
 * menu, emeralds for rails.
 */
package dev.braritec.rpg.industry.rail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class RailwayWorkerTradeTest {
    @Test
    void aRailwayWorkerTradesRailsForEmeralds() {
        IndustryAdmission.at(15450, -15410, () -> {
            var player = TestServer.host().player();
            var around = player.getBoundingBox().inflate(8.0);
            try {
                for (String line : new String[] {"place braritec_rpg:railway_signal_desk ~3 ~ ~", "place minecraft:red_bed[part=head] ~6 ~ ~",
                        "summon minecraft:villager ~4 ~ ~ {VillagerData:{profession:\"braritec_rpg:railway_worker\",level:1},Brain:{memories:{"
                                + "\"minecraft:home\":{value:{dimension:\"minecraft:overworld\",pos:[I;15456,70,-15410]}},"
                                + "\"minecraft:job_site\":{value:{dimension:\"minecraft:overworld\",pos:[I;15453,70,-15410]}}}}}",
                        "tick 1", "hold minecraft:emerald 5", "interact ~4 ~ ~"}) TestServer.run(line);
                TestServer.run("click 30");
                assertTrue(TestServer.run("click 0").contains("[2] 8 minecraft:rail"));
                TestServer.run("click 2");
                TestServer.run("close");
                assertEquals(8, player.getInventory().countItem(Items.RAIL));
                assertEquals(4, player.getInventory().countItem(Items.EMERALD));
                // The trade's journal is saved on its own; until then the player's packets wait.
                for (long until = System.currentTimeMillis() + 10_000; EconomyJournal.locked(player) && System.currentTimeMillis() < until; ) TestServer.run("tick 1");
                TestServer.run("tick 1");
            } finally {
                player.level().getEntitiesOfClass(Villager.class, around).forEach(Entity::discard);
            }
        });
    }
}
