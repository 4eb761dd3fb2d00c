// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.GoalSelector: keeps the goals added with their priorities and runs them on tick.
package net.minecraft.world.entity.ai.goal;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

public class GoalSelector {
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();

    public void addGoal(int priority, Goal goal) {
        availableGoals.add(new WrappedGoal(priority, goal));
    }

    public void removeGoal(Goal goal) {
        availableGoals.removeIf(wrapped -> {
            if (wrapped.getGoal() != goal) return false;
            wrapped.stop();
            return true;
        });
    }

    public void removeAllGoals(Predicate<Goal> filter) {
        availableGoals.removeIf(wrapped -> {
            if (!filter.test(wrapped.getGoal())) return false;
            wrapped.stop();
            return true;
        });
    }

    public Set<WrappedGoal> getAvailableGoals() {
        return availableGoals;
    }

    /**
     * Priority and flags are never consulted, so every usable goal starts, unlike Minecraft, where
     * goals competing for a flag yield to lower priority numbers.
     */
    public void tick() {
        for (WrappedGoal wrapped : availableGoals) {
            if (wrapped.isRunning() && !wrapped.canContinueToUse()) wrapped.stop();
            else if (!wrapped.isRunning() && wrapped.canUse()) wrapped.start();
            if (wrapped.isRunning()) wrapped.tick();
        }
    }
}
