/*
 * Assigns each crafting ingredient to one group that accepts it without exceeding any group's
 * capacity, matching as many ingredients as possible.
 */
package dev.braritec.rpg.crafting;

import java.util.Arrays;

/** Maximum matching of grid ingredients onto capacity-limited groups. */
public final class CraftingAllocation {
    private CraftingAllocation() {}

    /** accepts[ingredient][group] and capacities[group] => assigned group or -1. */
    public static int[] assign(boolean[][] accepts, int[] capacities) {
        // Allows at most 9 ingredients and 8192 groups. Every row needs one entry per group, and
        // no capacity may be negative.
        if (accepts.length > 9 || capacities.length > 8192)
            throw new IllegalArgumentException("Crafting bounds");
        for (boolean[] row : accepts) if (row.length != capacities.length)
            throw new IllegalArgumentException("Matrix size");
        for (int capacity : capacities) if (capacity < 0)
            throw new IllegalArgumentException("Negative capacity");
        int[] assigned = new int[accepts.length]; Arrays.fill(assigned, -1);
        // Each ingredient gets a fresh seen array. A failed search leaves it at -1 without undoing
        // earlier matches.
        for (int ingredient = 0; ingredient < accepts.length; ingredient++)
            augment(ingredient, accepts, capacities, assigned, new boolean[capacities.length]);
        return assigned;
    }

    /**
     * Searches for an augmenting path: a full group is taken by moving one of its occupants,
     * recursively, to another group that occupant accepts. With capacities [1,1], ingredient 0
     * accepting both groups and ingredient 1 accepting only group 0, ingredient 0 first takes
     * group 0, then moves to group 1 so ingredient 1 gets group 0, giving [1,0].
     */
    private static boolean augment(int ingredient, boolean[][] accepts, int[] capacities, int[] assigned, boolean[] seen) {
        for (int group = 0; group < capacities.length; group++) {
            if (seen[group] || capacities[group] == 0 || !accepts[ingredient][group]) continue;
            // Marking the group before recursing stops occupants from being moved back into it
            // within the same search.
            seen[group] = true; int used = 0;
            for (int value : assigned) if (value == group) used++;
            if (used < capacities[group]) { assigned[ingredient] = group; return true; }
            for (int other = 0; other < assigned.length; other++)
                if (assigned[other] == group && augment(other, accepts, capacities, assigned, seen)) {
                    assigned[ingredient] = group; return true;
                }
        }
        return false;
    }
}
