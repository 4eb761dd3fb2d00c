/*
 * Checks a colony crafting a garden stew for a freight order (ColonyRail.plan raising the stew's
 * target for an order whose cargo filter is the stew, ColonyPlanner's cooking design at the town's
 * table station, ColonyExecution.craft through the data's recipe and Freshness.prepared) and the
 * stew keeping its freshness in a barrel (FreshnessRuntime): with logistics, cooking and building
 * chartered, the order's source desk marked as a station and the stew's ingredients and a crafting
 * table in the depot, the residents craft a stew marked fresh; put in a barrel beside ice it is told
 * cold and its freshness lasts longer.
 */
package dev.braritec.rpg.settlement.colony;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import dev.braritec.rpg.industry.rail.FreightStations;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class ColonyGardenStewJobTest {
    @Test
    void theColonyCooksTheOrderedStewWhichKeepsFreshInABarrel() {
        FreightStations site = new FreightStations(3100, 4800);
        var level = TestServer.host().server().overworld();
        long time = level.getDayTime();
        var player = TestServer.host().player();
        float pitch = player.getXRot(), yaw = player.getYRot();
        IndustryAdmission.at(3108, 4804, () -> {
            try {
                TestServer.run("/time set day");
                assertTrue(site.order(4).contains("feedback:\"created\""));
                // A town by Origen, its colony authorized with logistics, cooking and building, Origen's desk marked as its station.
                site.run("move 16 70 10", "place minecraft:bell 16 70 8", "hold minecraft:paper {forest_civic:\"TOWN\"}", "use 16 70 8",
                        "hold braritec_rpg:community_depot", "use 18 69 9", "tick 100", "hold minecraft:book", "use 16 70 8", "click 45", "click 52", "tick 100",
                        "use 16 70 8", "click 5", "click 23", "click 52", "click 25", "click 52", "click 27", "click 52", "close",
                        "use 16 70 8", "click 48", "move 8 70 8", "hold minecraft:stick", "use 6 70 7",
                        "move 17 70 11", "summon minecraft:villager 16 70 11", "summon minecraft:villager 15 70 11");
                String[] stock = {"minecraft:crafting_table", "minecraft:bowl", "minecraft:carrot", "minecraft:baked_potato", "minecraft:beetroot", "minecraft:brown_mushroom"};
                for (int slot = 0; slot < stock.length; slot++) site.run("hold " + stock[slot], "use 18 70 9", "click 54", "click " + slot, "close");
                String depot = "";
                for (int tick = 0; tick < 1200 && !depot.contains("garden_stew {"); tick += 100) {
                    site.run("tick 100", "hold minecraft:air");
                    depot = site.run("use 18 70 9", "click 26");
                    site.run("close");
                }
                assertTrue(depot.contains("braritec_rpg:garden_stew {") && depot.contains("forest_freshness:{batch:"), depot);
                // Taken out and put in a barrel beside ice.
                site.run("use 18 70 9", "click 0", "click 54", "close", "place minecraft:barrel 20 70 12", "place minecraft:ice 21 70 12", "move 20 70 10",
                        "use 20 70 12", "click 54", "click 0", "close", "hold minecraft:air");
                String barrel = site.run("use 20 70 12", "click 26");
                site.run("close", "tick 400");
                String later = site.run("use 20 70 12", "click 26");
                site.run("close");
                assertTrue(barrel.contains("actionbar: freshness.braritec_rpg.cold"), barrel);
                assertTrue(expires(later) > expires(barrel), later);
            } finally {
                level.setDayTime(time);
                level.getEntitiesOfClass(Villager.class, new AABB(new BlockPos(3116, 70, 4808)).inflate(24)).forEach(Villager::discard);
                site.run("fill minecraft:air 16 70 8 20 70 12");
                site.clear();
                TestServer.run("look " + pitch + " " + yaw);
            }
        });
    }

    /** When the stew shown in a menu line goes stale. */
    private static long expires(String menu) {
        int at = menu.indexOf("expires:") + "expires:".length();
        return Long.parseLong(menu.substring(at, menu.indexOf(',', at)).replace("L", ""));
    }
}
