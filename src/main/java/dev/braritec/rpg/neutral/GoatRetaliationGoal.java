/*
 * Runs a goat's time-limited revenge on the player who provoked it: provoke stores the player,
 * starts a 300-tick countdown and sets the goat's target. The goal selector then keeps the goal
 * active while validTarget holds. Each tick the goal counts down, keeps the goat looking at the
 * player, re-paths on a short interval and lands a melee hit when the attack cooldown allows. stop
 * clears all of this state, so a later provoke starts fresh.
 */
package dev.braritec.rpg.neutral;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.goat.Goat;

/**
 * Persigue y ataca durante un tiempo limitado al jugador que provocó a la cabra.
 */
final class GoatRetaliationGoal extends Goal {
    /**
     * 300 ticks is 15 seconds at the standard 20 ticks per second; canUse fails once this reaches
     * zero.
     */
    private static final int RETALIATION_TICKS = 300;
    /**
     * After each hit the goat waits 20 ticks before it can hit again.
     */
    private static final int ATTACK_COOLDOWN_TICKS = 20;
    private static final int REPATH_INTERVAL_TICKS = 10;

    private final Goat goat;
    private ServerPlayer attacker;
    private int remainingTicks;
    private int attackCooldown;
    private int navigationCooldown;

    GoatRetaliationGoal(Goat goat) {
        this.goat = goat;
        // MOVE and LOOK keep the goal selector from running other goals that use movement or
        // looking at the same time.
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    /**
     * Rejects a null, dead or unattackable player and leaves any earlier retaliation untouched. A
     * valid call resets the countdown to the full 300 ticks, even if the goat is already
     * retaliating.
     */
    void provoke(ServerPlayer player) {
        if (player == null
                || !player.isAlive()
                || !this.goat.canAttack(player)) {
            return;
        }

        this.attacker = player;
        this.remainingTicks = RETALIATION_TICKS;
        this.goat.setLastHurtByMob(player);
        this.goat.setTarget(player);
    }

    @Override
    public boolean canUse() {
        return validTarget();
    }

    @Override
    public boolean canContinueToUse() {
        return validTarget();
    }

    /**
     * Ticking every game tick makes the cooldown counters measure real ticks.
     */
    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        if (!validTarget()) {
            return;
        }

        // Cooldowns are decremented before they are checked. Both start at 0, so on the first tick
        // the goat paths and, if in range, attacks at once; after that it re-paths every 10 ticks
        // and attacks at most every 20.
        this.remainingTicks--;
        if (this.attackCooldown > 0) {
            this.attackCooldown--;
        }
        if (this.navigationCooldown > 0) {
            this.navigationCooldown--;
        }

        this.goat.getLookControl().setLookAt(this.attacker, 30.0F, 30.0F);
        if (this.navigationCooldown == 0) {
            this.goat.getNavigation().moveTo(this.attacker, 1.25D);
            this.navigationCooldown = REPATH_INTERVAL_TICKS;
        }
        // The hit is only dealt on a server level, because doHurtTarget needs a ServerLevel.
        if (this.attackCooldown == 0
                && this.goat.isWithinMeleeAttackRange(this.attacker)
                && this.goat.level() instanceof ServerLevel serverLevel) {
            this.goat.doHurtTarget(serverLevel, this.attacker);
            this.attackCooldown = ATTACK_COOLDOWN_TICKS;
        }
    }

    @Override
    public void stop() {
        this.goat.getNavigation().stop();
        // The target is cleared only if it is still this attacker, so a target set by another goal
        // is kept.
        if (this.goat.getTarget() == this.attacker) {
            this.goat.setTarget(null);
        }
        this.attacker = null;
        this.remainingTicks = 0;
        this.attackCooldown = 0;
        this.navigationCooldown = 0;
    }

    /**
     * Fails when time runs out, or when the attacker dies, changes dimension or can no longer be
     * attacked, so the goal stops.
     */
    private boolean validTarget() {
        return this.remainingTicks > 0
                && this.attacker != null
                && this.attacker.isAlive()
                && this.attacker.level() == this.goat.level()
                && this.goat.canAttack(this.attacker);
    }
}
