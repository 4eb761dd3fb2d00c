/*
 * Test helper for the freight jobs: builds, with the server host's lines as a player would, two
 * registered stations 20 blocks apart on one track (Origen, whose copper platform rail lies on the
 * player's redstone block with a side hopper as loader, and Destino, whose copper platform rail lies
 * on a hopper over a chest, beside the player's battery, generator and redstone block), a chest
 * minecart parked on Origen's rail coupled to a furnace minecart, both bound to the player, garden
 * stews in the loader, and a freight order of that stew (batch 8, reserve 0) made through the
 * station desk's freight sheet; then takes it all away again.
 */
package dev.braritec.rpg.industry.rail;

import dev.braritec.rpg.TestServer;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;
import net.minecraft.world.phys.AABB;

public final class FreightStations {
    private final int x0, z0;

    public FreightStations(int x0, int z0) {
        this.x0 = x0;
        this.z0 = z0;
    }

    /** Runs a host line whose block coordinates are counted from the origin (x and z shifted). */
    public String run(String line) {
        String[] parts = line.split(" ");
        int first = switch (parts[0]) {
            case "fill", "place", "summon" -> 2;
            case "use", "move", "interact", "sign" -> parts.length > 3 ? 1 : -1;
            default -> -1;
        };
        if (first > 0) for (int at = first; at + 2 < parts.length && at < first + (parts[0].equals("fill") ? 6 : 3); at += 3) {
            parts[at] = Integer.toString(Integer.parseInt(parts[at]) + x0);
            parts[at + 2] = Integer.toString(Integer.parseInt(parts[at + 2]) + z0);
        }
        return TestServer.run(String.join(" ", parts));
    }

    public String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(run(line));
        return out.toString();
    }

    /** Builds the stations, the train and the loader's stews, and makes the order; returns what the sheet shows after its confirm. */
    public String order(int stews) {
        run("fill minecraft:stone -2 68 -2 40 69 12", "fill minecraft:air -2 70 -2 40 75 12", "fill minecraft:rail[shape=east_west] 4 70 4 34 70 4",
                "fill minecraft:air 8 69 2 8 70 4", "fill minecraft:air 28 69 4 28 70 4", "fill minecraft:air 28 69 5 28 69 6",
                // Origen: the generator, the redstone block under the platform rail, the loader facing the rail, the copper rail.
                "move 8 70 7", "look 0 -90", "hold braritec_rpg:electric_thermal_generator", "use 8 68 2", "hold minecraft:redstone_block", "use 8 68 4",
                "place minecraft:stone 8 70 4", "move 8 70 0", "hold minecraft:hopper", "use 8 70 4", "fill minecraft:air 8 70 4 8 70 4",
                "move 8 70 7", "hold braritec_rpg:copper_rail", "use 8 69 4",
                // Destino: a chest under the unloader, its battery and generator, the copper rail on it and a redstone block beside.
                "place minecraft:chest 28 68 4", "move 28 70 8", "sneak on", "hold minecraft:hopper", "use 28 68 4", "hold braritec_rpg:electric_battery_basic",
                "use 28 68 5", "hold braritec_rpg:electric_thermal_generator", "use 28 68 6", "move 28 70 0", "hold braritec_rpg:copper_rail", "use 28 69 4",
                "move 28 70 6", "hold minecraft:redstone_block", "use 28 69 5", "sneak off", "move 28 70 8", "hold minecraft:coal 8", "use 28 69 6", "click 54",
                "click 0", "close",
                // The desks and their named signs, registered with a brush, a compass in the off hand.
                "place minecraft:lectern 6 70 7", "place minecraft:oak_sign 5 70 7", "place minecraft:lectern 26 70 7", "place minecraft:oak_sign 25 70 7",
                "hold minecraft:compass", "swap", "hold minecraft:brush", "move 7 70 8", "sign 5 70 7 Origen", "sneak on", "use 6 70 7", "sneak off", "close",
                "move 27 70 8", "sign 25 70 7 Destino", "sneak on", "use 26 70 7", "sneak off", "close",
                // The train on Origen's rail, coupled and bound to the player with the inspector.
                "move 10 70 7", "hold minecraft:chest_minecart", "use 8 70 4", "hold minecraft:furnace_minecart", "use 9 70 4", "hold minecraft:iron_chain 2",
                "interact 8 70 4", "interact 9 70 4", "hold braritec_rpg:electric_inspector", "sneak on", "interact 8 70 4", "interact 9 70 4", "sneak off",
                "move 8 70 0", "hold braritec_rpg:garden_stew " + stews, "use 8 70 3", "click 32", "click 0", "close",
                // The freight sheet at Origen's desk: cart, destination, product, batch 8, reserve 0, confirm.
                "move 7 70 8", "hold braritec_rpg:electric_inspector", "use 6 70 7", "tick 1");
        for (int button : new int[] {0, 1, 2, 3, 3, 4, 4, 4, 4, 6}) run("send braritec_rpg:freight_sheet " + button, "tick 2");
        String sheet = run("click 0");
        run("close");
        return sheet;
    }

    /** Takes away the carts, the order, the stations and the blocks. */
    public void clear() {
        var level = TestServer.host().server().overworld();
        level.getEntitiesOfClass(AbstractMinecart.class, new AABB(x0 - 4, 60, z0 - 4, x0 + 42, 80, z0 + 14)).forEach(AbstractMinecart::discard);
        FreightState freight = FreightState.get(level.getServer());
        StationState stations = StationState.get(level.getServer());
        for (StationState.Station station : stations.all()) if (Math.abs(station.desk().pos().getX() - x0 - 16) < 20 && Math.abs(station.desk().pos().getZ() - z0 - 4) < 10) {
            freight.all().stream().filter(order -> order.plan().source().equals(station.desk())).toList().forEach(freight::remove);
            stations.remove(station.desk());
        }
        run("fill minecraft:air -2 68 -2 40 75 12");
    }
}
