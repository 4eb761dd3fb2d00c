/*
 * Checks a rider's journey between two stations (StationMenu's passenger list through StationService.choose, then
 * StationService.observe's messages to a player riding a minecart): the player lays a track that runs down a slope
 * from Origen to Destino, registers both, publishes Destino on Origen's board and selects it, gets into a minecart on
 * the slope with an empty hand, and riding down the track is told that it travels to Destino, then that it arrived on
 * Destino's platform, where the unpowered rail stops the cart.
 */
package dev.braritec.rpg.industry.rail;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.industry.IndustryAdmission;
import org.junit.jupiter.api.Test;

class StationRiderJobTest {
    @Test
    void aRiderOfAMinecartIsToldOfItsArrivalAtTheChosenStation() {
        FreightStations site = new FreightStations(3000, 4700);
        IndustryAdmission.at(3004, 4703, () -> {
            try {
                site.run("fill minecraft:stone -2 68 -2 30 69 4", "fill minecraft:air -2 70 -2 30 75 4", "fill minecraft:stone -2 70 -2 2 71 4",
                        "place minecraft:stone 3 70 0", "place minecraft:powered_rail[shape=east_west] 2 72 0", "place minecraft:rail[shape=ascending_west] 3 71 0",
                        "place minecraft:rail[shape=ascending_west] 4 70 0", "fill minecraft:rail[shape=east_west] 5 70 0 21 70 0",
                        "place minecraft:powered_rail[shape=east_west] 22 70 0", "place minecraft:lectern 2 72 2", "place minecraft:oak_sign 1 72 2",
                        "place minecraft:lectern 22 70 2", "place minecraft:oak_sign 21 70 2",
                        "hold minecraft:compass", "swap", "hold minecraft:brush", "move 4 70 3", "sign 1 72 2 Origen", "sneak on", "use 2 72 2", "sneak off", "close",
                        "move 23 70 3", "sign 21 70 2 Destino", "sneak on", "use 22 70 2", "sneak off", "close");
                // Origen's board: manage, publish Destino, back to the passenger list, select Destino.
                String chosen = site.run("move 4 70 3", "use 2 72 2", "click 27", "click 18", "click 27", "click 18", "close");
                assertTrue(chosen.contains("chat: station.braritec_rpg.selected[Destino]"), chosen);
                String seated = site.run("hold minecraft:minecart", "use 3 71 0", "hold minecraft:air", "interact 3 71 0", "tick 20");
                assertTrue(seated.contains("actionbar: station.braritec_rpg.travelling[Destino, "), seated);
                StringBuilder ride = new StringBuilder();
                for (int tick = 0; tick < 600 && !ride.toString().contains("arrived"); tick += 20) ride.append(site.run("tick 20"));
                assertTrue(ride.toString().contains("actionbar: station.braritec_rpg.arrived[Destino]"), ride.toString());
            } finally {
                site.clear();
            }
        });
    }
}
