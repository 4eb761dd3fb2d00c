// Stand-in for Minecraft's net.minecraft.world.entity.ai.targeting.TargetingConditions: the range and selector a mob uses to pick targets.
package net.minecraft.world.entity.ai.targeting;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public class TargetingConditions {
    private final boolean combat;
    private double range = -1.0;
    private Selector selector;

    private TargetingConditions(boolean combat) {
        this.combat = combat;
    }

    public static TargetingConditions forCombat() {
        return new TargetingConditions(true);
    }

    public TargetingConditions range(double range) {
        this.range = range;
        return this;
    }

    public TargetingConditions selector(Selector selector) {
        this.selector = selector;
        return this;
    }

    public boolean test(ServerLevel level, LivingEntity attacker, LivingEntity target) {
        if (attacker == target || !target.isAlive() || target.isSpectator()) return false;
        if (selector != null && !selector.test(target, level)) return false;
        if (combat && attacker != null && !attacker.canAttack(target)) return false;
        // The range is not scaled by the target's visibility and line of sight is never checked,
        // unlike Minecraft's combat conditions.
        return range < 0.0 || attacker == null || attacker.distanceToSqr(target) <= range * range;
    }

    @FunctionalInterface
    public interface Selector {
        boolean test(LivingEntity target, ServerLevel level);
    }
}
