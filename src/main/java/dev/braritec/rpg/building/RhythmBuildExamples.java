/*
 * Rewrites the block for "W" cells in the "copper" and "end" plans, and returns a new list of
 * plans with every other cell, plan id and additions carried over unchanged.
 */
package dev.braritec.rpg.building;

import java.util.ArrayList;
import java.util.List;

public final class RhythmBuildExamples {
    public static List<BuildExamples.Plan> refine(List<BuildExamples.Plan> input) {
        return input.stream().map(plan -> {
            final ArrayList<BuildExamples.Cell> cells = new ArrayList<>();
            for (BuildExamples.Cell c : plan.cells()) {
                String material = c.item();
                if (c.symbol().equals("W") && plan.id().equals("copper")) {
                    material = "minecraft:smooth_stone";
                }
                if (c.symbol().equals("W") && plan.id().equals("end")) {
                    // Only layer y == 1 gets purpur; every other height of an "end" wall uses end
                    // stone bricks.
                    material = c.y() == 1 ? "minecraft:purpur_block" : "minecraft:end_stone_bricks";
                }
                // A cell whose material did not change is reused as is, so only rewritten cells
                // become new objects.
                cells.add(material.equals(c.item()) ? c
                        : new BuildExamples.Cell(c.x(), c.y(), c.z(), material, c.units(), c.symbol())); 
            }
            return new BuildExamples.Plan(plan.id(), cells, plan.additions());
        }).toList();
    }

    private RhythmBuildExamples() {
    }
}
