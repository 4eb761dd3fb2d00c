/*
 * Runs an AI movement goal that sends beavers, weavers, goblins and mimics toward a home, a work
 * site or a waterside spot while they have no attack target, re-evaluating at most every 60 ticks.
 * canUse picks the destination, and start passes it to CreatureHabitat.navigate, which records the
 * attempt for status reports. The goal keeps running while that path is unfinished and the
 * creature stays untargeted.
 */
package dev.braritec.rpg.creature;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;

final class CreatureHabitatGoal extends Goal {
    private final ForestCreature mob;
    private BlockPos target;
    private int next;
    CreatureHabitatGoal(ForestCreature mob) { this.mob=mob; setFlags(EnumSet.of(Goal.Flag.MOVE)); }
    @Override public boolean canUse() {
        if (mob.getTarget() != null || mob.tickCount < next || !(mob.level() instanceof ServerLevel level)) return false;
        // The cooldown is set before the kind and destination checks, so a failed choice still
        // waits 60 ticks before the next try.
        next = mob.tickCount + 60;
        if (mob.kind != CreatureKind.BEAVER && mob.kind != CreatureKind.WEAVER && mob.kind != CreatureKind.GOBLIN && mob.kind != CreatureKind.MIMIC) return false;
        target = null;
        // Mimics always head home. Others with cargo go to a beaver's work site, otherwise home.
        // An empty weaver returns home once more than two blocks away (squared 4). An empty beaver
        // tries eight random spots for air over a solid floor near water.
        if (mob.kind == CreatureKind.MIMIC) target = mob.home;
        else if (!mob.cargo.isEmpty()) target = mob.kind == CreatureKind.BEAVER && mob.workSite != null ? mob.workSite : mob.home;
        else if (mob.kind == CreatureKind.WEAVER && mob.home != null && mob.blockPosition().distSqr(mob.home) > 4) target = mob.home;
        else if (mob.kind == CreatureKind.BEAVER) for (int i=0;i<8;i++) {
            // nextInt(13)-6 gives offsets from -6 to 6 on x and z, at the same height as the base.
            BlockPos p=(mob.home==null?mob.blockPosition():mob.home).offset(mob.getRandom().nextInt(13)-6,0,mob.getRandom().nextInt(13)-6);
            if (level.hasChunkAt(p) && CreatureHabitat.nearWater(level,p) && level.getBlockState(p).isAir() && level.getBlockState(p.below()).isSolidRender()) { target=p; break; }
        }
        // Destinations within squared distance 2 or beyond 16 blocks (squared 256) are skipped.
        return target != null && mob.blockPosition().distSqr(target) > 2 && mob.blockPosition().distSqr(target) <= 256;
    }
    /**
     * A refused path clears target, so canContinueToUse ends the goal at once.
     */
    @Override public void start() { if (!CreatureHabitat.navigate(mob,target)) target=null; }
    @Override public void tick() {
        // While travelling without an attack target, goblins and mimics get pose 0.
        if (mob.getTarget() == null && (mob.kind == CreatureKind.GOBLIN || mob.kind == CreatureKind.MIMIC)) mob.pose((byte)0);
    }
    @Override public boolean canContinueToUse() { return target != null && mob.getTarget() == null && !mob.getNavigation().isDone(); }
    @Override public void stop() { mob.getNavigation().stop(); }
}
