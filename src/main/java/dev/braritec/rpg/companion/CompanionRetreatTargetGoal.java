/*
 * Target goal that stops a tame animal from keeping an attack target while its companion data is
 * in RETREAT or PASSIVE mode. It claims the TARGET flag and clears the target on start and on
 * every tick, so no target survives while the goal runs.
 */
package dev.braritec.rpg.companion;

import java.util.EnumSet;

import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.goal.Goal;

final class CompanionRetreatTargetGoal extends Goal {
    private final TamableAnimal animal;

    CompanionRetreatTargetGoal(TamableAnimal animal) {
        this.animal = animal;
        setFlags(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        return retreating();
    }

    @Override
    public boolean canContinueToUse() {
        return retreating();
    }

    @Override
    public void start() {
        animal.setTarget(null);
    }

    @Override
    public void tick() {
        animal.setTarget(null);
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    /**
     * Animals without companion data never activate this goal.
     */
    private boolean retreating() {
        CompanionData data = animal.getAttached(CompanionAttachments.DATA);
        return data != null
                && (data.mode() == CompanionMode.RETREAT
                || data.mode() == CompanionMode.PASSIVE);
    }
}
