/*
 * Adds one or two decor pieces to the extensions of the four house plans and appends four open-air
 * plans. Each open plan is a 7 by 5 floor with stations and decor, plus a roofed 7 by 3 extension.
 * Every cell made here counts one unit, and decor uses mod blocks with ids starting living_ that
 * print as O in the grids.
 */
package dev.braritec.rpg.building;

import java.util.ArrayList;
import java.util.List;

public final class LivingBuildExamples {
    private static void cell(List<BuildExamples.Cell> out, int x, int y, int z, String id, String symbol) { out.add(new BuildExamples.Cell(x, y, z, id, 1, symbol)); }
    /**
     * For example, decor(out, 0, 1, -2, "port_bollard") adds braritec_rpg:living_port_bollard.
     */
    private static void decor(List<BuildExamples.Cell> out, int x, int y, int z, String id) { cell(out, x, y, z, "braritec_rpg:living_" + id, "O"); }

    public static List<BuildExamples.Plan> extend(List<BuildExamples.Plan> original) {
        List<BuildExamples.Plan> out = new ArrayList<>();
        // Base cells pass through untouched; only the additions gain decor, and plans with other
        // ids are copied unchanged.
        for (BuildExamples.Plan p : original) {
            List<BuildExamples.Cell> more = new ArrayList<>(p.additions());
            switch (p.id()) {
                case "forest" -> decor(more, 4, 1, -2, "port_dock_rail");
                // Copper's decor goes at x -1 and 5 because its annex is wider than the other
                // extensions.
                case "copper" -> { decor(more, -1, 1, -3, "industrial_tool_rack"); decor(more, 5, 1, -3, "industrial_maintenance_frame"); }
                case "coast" -> decor(more, 0, 1, -2, "port_bollard");
                case "end" -> { decor(more, 0, 1, -2, "end_waymark"); decor(more, 4, 1, -2, "end_wind_baffle"); }
                default -> {}
            }
            out.add(new BuildExamples.Plan(p.id(), p.cells(), more));
        }
        // The open plans come after the four houses, so they are last in ALL and in document().
        out.add(open("harbour", "minecraft:spruce_planks", "port"));
        out.add(open("thermal", "minecraft:calcite", "thermal"));
        out.add(open("railway", "minecraft:stone_bricks", "railway"));
        out.add(open("suspended", "minecraft:polished_blackstone_bricks", "suspended"));
        return List.copyOf(out);
    }

    /**
     * The base is floor only, with no walls or roof, over x 0 to 6 and z 0 to 4; set picks the
     * decor, and any unknown value throws.
     */
    private static BuildExamples.Plan open(String id, String floor, String set) {
        List<BuildExamples.Cell> base = new ArrayList<>(), extra = new ArrayList<>();
        for (int x = 0; x < 7; x++) for (int z = 0; z < 5; z++) cell(base, x, 0, z, floor, "F");
        // On the railway set the torch moves from z 1 to z 2, because z 1 there holds the platform
        // edge along the whole row.
        cell(base, 1, 1, 3, "minecraft:barrel", "C"); cell(base, 5, 1, 3, "minecraft:crafting_table", "T"); cell(base, 5, 1, set.equals("railway") ? 2 : 1, "minecraft:torch", "L");
        switch (set) {
            case "port" -> { decor(base, 0, 1, 0, "port_bollard"); decor(base, 6, 1, 0, "port_bollard"); decor(base, 0, 1, 2, "port_net_rack"); decor(base, 6, 1, 2, "port_cargo_surround"); }
            case "thermal" -> { decor(base, 0, 1, 1, "thermal_border"); decor(base, 0, 1, 2, "thermal_border"); decor(base, 6, 1, 2, "thermal_bench"); decor(base, 3, 1, 4, "thermal_lattice"); }
            // Rails at z 0 use symbol V, which Cell.state() turns into an east_west shape along x.
            case "railway" -> { for (int x = 0; x < 7; x++) { cell(base, x, 1, 0, "minecraft:rail", "V"); decor(base, x, 1, 1, "railway_platform_edge"); } decor(base, 3, 1, 4, "railway_bench"); decor(base, 0, 1, 3, "railway_waypost"); }
            case "suspended" -> { for (int x : new int[]{0, 6}) { decor(base, x, 1, 1, "suspended_anchor"); for (int z = 2; z < 5; z++) decor(base, x, 1, z, "suspended_railing"); } decor(base, 3, 1, 4, "suspended_brace"); }
            default -> throw new IllegalArgumentException();
        }
        for (int x = 0; x < 7; x++) for (int z = -3; z < 0; z++) cell(extra, x, 0, z, floor, "F");
        // Extension pillars stand only at x 0 and 6 of z -3, two high; the suspended set swaps
        // spruce for basalt pillars and blackstone roof slabs.
        for (int x : new int[]{0, 6}) for (int y = 1; y <= 2; y++) cell(extra, x, y, -3, set.equals("suspended") ? "minecraft:polished_basalt" : "minecraft:stripped_spruce_log", "P");
        for (int x = 0; x < 7; x++) for (int z = -3; z < 0; z++) cell(extra, x, 3, z, set.equals("suspended") ? "minecraft:polished_blackstone_slab" : "minecraft:spruce_slab", "R");
        // The furnace at x 5 faces west under Cell.state()'s rule, since x is 2 or more and it is
        // not a blast furnace.
        cell(extra, 1, 1, -2, "minecraft:barrel", "C"); cell(extra, 5, 1, -2, "minecraft:furnace", "H"); cell(extra, 3, 1, -3, "minecraft:torch", "L");
        return new BuildExamples.Plan(id, base, extra);
    }
    private LivingBuildExamples() {}
}
