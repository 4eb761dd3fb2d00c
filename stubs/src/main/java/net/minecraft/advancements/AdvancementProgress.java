// Stand-in for Minecraft's net.minecraft.advancements.AdvancementProgress: which criteria of an advancement are done.
package net.minecraft.advancements;

import java.util.LinkedHashSet;
import java.util.Set;

public class AdvancementProgress {
    private final Set<String> criteria;
    private final Set<String> done = new LinkedHashSet<>();

    public AdvancementProgress(Set<String> criteria) {
        this.criteria = criteria;
    }

    public boolean grantProgress(String criterion) {
        return criteria.contains(criterion) && done.add(criterion);
    }

    public boolean revokeProgress(String criterion) {
        return done.remove(criterion);
    }

    /**
     * Every criterion must be done here, while Minecraft reads requirement groups, where one done
     * criterion meets its group.
     */
    public boolean isDone() {
        return !criteria.isEmpty() && done.containsAll(criteria);
    }

    public boolean hasProgress() {
        return !done.isEmpty();
    }

    public Iterable<String> getRemainingCriteria() {
        Set<String> remaining = new LinkedHashSet<>(criteria);
        remaining.removeAll(done);
        return remaining;
    }

    public Iterable<String> getCompletedCriteria() {
        return Set.copyOf(done);
    }
}
