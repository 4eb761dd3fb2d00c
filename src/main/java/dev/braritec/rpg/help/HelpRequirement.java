/*
 * A milestone condition made of an all-of mask and an any-of mask, both of which must hold against
 * a player's milestone mask. none() has both masks empty and is met by any mask.
 */
package dev.braritec.rpg.help;

import java.util.Arrays;
import java.util.Objects;

public record HelpRequirement(long allOfMask, long anyOfMask) {
    private static final HelpRequirement NONE = new HelpRequirement(0L, 0L);

    public HelpRequirement {
        if (allOfMask < 0L || anyOfMask < 0L) {
            throw new IllegalArgumentException("Help requirement masks cannot be negative");
        }
    }

    public static HelpRequirement none() {
        return NONE;
    }

    public static HelpRequirement anyOf(HelpMilestone first, HelpMilestone... rest) {
        return new HelpRequirement(0L, mask(first, rest));
    }

    public static HelpRequirement allOf(HelpMilestone first, HelpMilestone... rest) {
        return new HelpRequirement(mask(first, rest), 0L);
    }

    public boolean satisfiedBy(long milestones) {
        boolean allSatisfied = (milestones & allOfMask) == allOfMask;
        // An empty any-of counts as met. With any-of {A, B} and milestones {B}, this is true.
        boolean anySatisfied = anyOfMask == 0L || (milestones & anyOfMask) != 0L;
        return allSatisfied && anySatisfied;
    }

    private static long mask(HelpMilestone first, HelpMilestone... rest) {
        Objects.requireNonNull(first, "first");
        Objects.requireNonNull(rest, "rest");
        long mask = first.mask();
        for (HelpMilestone milestone : Arrays.asList(rest)) {
            // A null element in rest fails here rather than being skipped.
            mask |= Objects.requireNonNull(milestone, "milestone").mask();
        }
        return mask;
    }
}
