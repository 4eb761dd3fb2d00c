/*
 * Goal that runs for its mob's whole life and, each tick, writes the target's block position into
 * the shared memory while the target exists, is alive, is not a spectator and is in line of sight.
 */
package dev.braritec.rpg.mobai;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

final class ObserveVisibleTargetGoal extends Goal {
    private final Mob mob;
    private final MobTacticalMemory memory;
    private final int memoryTicks;

    ObserveVisibleTargetGoal(Mob mob, MobTacticalMemory memory, int memoryTicks) {
        this.mob = mob;
        this.memory = memory;
        this.memoryTicks = memoryTicks;
    }

    /**
     * No flags are set, so this goal never competes with movement or look goals and runs alongside
     * them.
     */
    @Override public boolean canUse() { return mob.isAlive(); }
    @Override public boolean canContinueToUse() { return mob.isAlive(); }
    /**
     * Updating every tick refreshes the expiry while the target stays visible, so the memory lasts
     * memoryTicks past the last sighting.
     */
    @Override public boolean requiresUpdateEveryTick() { return true; }

    @Override public void start() { observe(); }

    @Override public void tick() { observe(); }

    MobTacticalMemory memory() { return memory; }

    private void observe() {
        LivingEntity target = mob.getTarget();
        if (valid(target) && mob.getSensing().hasLineOfSight(target)) {
            memory.observe(target.blockPosition(), mob.level().getGameTime(), memoryTicks);
        }
    }

    private static boolean valid(LivingEntity target) {
        return target != null && target.isAlive() && !target.isSpectator();
    }
}
