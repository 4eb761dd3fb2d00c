/*
 * Rebuilds each plan with extra cells for its id: roof ridges for forest and coast, copper
 * stations for copper, and slab edges for end. Cells and additions are copied into new lists and
 * wrapped in a new Plan with the same id, leaving the input plans unchanged.
 */
package dev.braritec.rpg.building;

import java.util.ArrayList;
import java.util.List;

/** Adds plan-specific details to the four reference plans. */
public final class IdentityBuildExamples {
    public static List<BuildExamples.Plan> refine(List<BuildExamples.Plan> source) {
        List<BuildExamples.Plan> out = new ArrayList<>();
        for (BuildExamples.Plan plan : source) {
            List<BuildExamples.Cell> base = new ArrayList<>(plan.cells());
            List<BuildExamples.Cell> extra = new ArrayList<>(plan.additions());
            switch (plan.id()) {
                case "forest" -> {
                    // Oak log ridge along the roof.
                    for (int z = 0; z < 5; z++) {
                        // The ridge at y 4 runs along z over the middle column; symbol K makes
                        // Cell.state() set axis z.
                        base.add(new BuildExamples.Cell(2, 4, z, "minecraft:oak_log", 1, "K"));
                    }
                }
                case "copper" -> {
                    // Swap the standard furnace for the copper furnace.
                    base.replaceAll(cell -> cell.item().equals("minecraft:furnace")
                            ? new BuildExamples.Cell(cell.x(), cell.y(), cell.z(), "braritec_rpg:copper_furnace", cell.units(), cell.symbol())
                            : cell);
                    // The anvil at (1,1,1) sits beside the millstone at (1,1,2).
                    base.add(new BuildExamples.Cell(1, 1, 1, "braritec_rpg:copper_anvil", 1, "H"));
                    // The redstone lamp that plan() placed at (2,1,-1) moves to (0,1,-1); matching
                    // on position leaves a lamp anywhere else alone.
                    extra.replaceAll(cell -> cell.item().equals("minecraft:redstone_lamp") && cell.x() == 2 && cell.y() == 1 && cell.z() == -1
                            ? new BuildExamples.Cell(0, cell.y(), cell.z(), cell.item(), cell.units(), cell.symbol()) : cell);
                }
                case "coast" -> {
                    for (int z = 0; z < 5; z++) {
                        base.add(new BuildExamples.Cell(2, 4, z, "minecraft:stripped_oak_log", 1, "K"));
                    }
                    extra.add(new BuildExamples.Cell(4, 1, -2, "braritec_rpg:living_port_net_rack", 1, "O"));
                }
                case "end" -> {
                    for (int z = 0; z < 5; z++) {
                        for (int x : new int[]{0, 4}) {
                            // Slabs at y 4 along both x edges use symbol R, so they print as roof
                            // in the grids and get no orientation.
                            base.add(new BuildExamples.Cell(x, 4, z, "minecraft:purpur_slab", 1, "R"));
                        }
                    }
                }
                // Any other id throws, so building ALL fails if another plan reaches this point.
                default -> throw new IllegalArgumentException("Only four identity reference plans");
            }
            out.add(new BuildExamples.Plan(plan.id(), base, extra));
        }
        return List.copyOf(out);
    }
    private IdentityBuildExamples() {}
}
