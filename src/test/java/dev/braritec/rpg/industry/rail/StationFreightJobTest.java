/*
 * Checks a freight order with a train that rides (FreightSheet through FreightAction, then
 * FreightRuntime's phases in RailwayController's tick, the hoppers' cart transfers through
 * ElectricHopperMixin) and the station signals it leaves (StationService.observe): the loader, once
 * the player joins its battery, loads the parked chest cart with the order's garden stews; the fuelled
 * train rides to Destino, whose hopper unloads them into the chest below, and back; Destino's board
 * shows the train's arrival and departure.
 */
package dev.braritec.rpg.industry.rail;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import org.junit.jupiter.api.Test;

class StationFreightJobTest {
    @Test
    void aStewOrderRidesToItsDestinationAndTheStationSeesItCome() {
        FreightStations site = new FreightStations(3000, 4600);
        IndustryAdmission.at(3008, 4604, () -> {
            var level = TestServer.host().server().overworld();
            var player = TestServer.host().player();
            long time = level.getDayTime();
            float pitch = player.getXRot(), yaw = player.getYRot();
            try {
                String sheet = site.order(4);
                assertTrue(sheet.contains("feedback:\"created\""), sheet);
                // The loader's battery joins it to the generator: loading and the platform rail get their supply.
                site.run("hold braritec_rpg:electric_battery_basic", "move 8 70 7", "use 8 68 3", "hold minecraft:coal 8", "use 8 69 2", "click 54", "click 0",
                        "close", "move 7 70 8", "hold minecraft:coal", "interact 9 70 4");
                Container destination = (Container) level.getBlockEntity(new BlockPos(3028, 68, 4604));
                Item stew = BuiltInRegistries.ITEM.getValue(Identifier.parse("braritec_rpg:garden_stew"));
                for (int tick = 0; tick < 800 && destination.countItem(stew) < 4; tick += 20) site.run("tick 20");
                site.run("tick 200");
                String board = site.run("move 27 70 8", "hold minecraft:brush", "use 26 70 7", "click 10");
                site.run("close");
                assertTrue(board.contains("arrival\"; data {forest_station_control:1}; lore \"station.braritec_rpg.ago")
                        && board.contains("departure\"; data {forest_station_control:1}; lore \"station.braritec_rpg.ago"), board);
                String after = site.run("move 7 70 8", "hold braritec_rpg:electric_inspector", "use 6 70 7", "click 0");
                site.run("close");
                assertTrue(after.contains("delivered:4,") && after.contains("phase:\"idle\"") && after.contains("trips:1}"), after);
            } finally {
                site.clear();
                TestServer.run("look " + pitch + " " + yaw);
                level.setDayTime(time);
            }
        });
    }
}
