// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.Goal: a goal with its flags; subclasses give the behaviour.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

/**
 * Lacks the game's isInterruptable and adjustedTickDelay, so goals here cannot override or call
 * them.
 */
public abstract class Goal {
    private final EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);

    public abstract boolean canUse();

    public boolean canContinueToUse() {
        return canUse();
    }

    public void start() {
    }

    public void stop() {
    }

    public boolean requiresUpdateEveryTick() {
        return false;
    }

    public void tick() {
    }

    public void setFlags(EnumSet<Flag> flags) {
        this.flags.clear();
        this.flags.addAll(flags);
    }

    public EnumSet<Flag> getFlags() {
        return flags;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    public enum Flag {
        MOVE, LOOK, JUMP, TARGET
    }
}
