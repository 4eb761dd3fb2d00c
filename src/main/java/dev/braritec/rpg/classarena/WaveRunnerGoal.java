/*
 * Replaces a wave enemy's normal behaviour with a patrol, clearing its target every tick and
 * walking it around a square of four points nine blocks from its arena's center. The arena is
 * chosen from the mob's X position. Reaching a corner starts a 30-tick pause with a chime, and
 * re-pathing toward the current corner happens at most every 40 ticks, with a particle marker.
 */
package dev.braritec.rpg.classarena;

import java.util.EnumSet;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public final class WaveRunnerGoal extends Goal {
    /**
     * `step` picks the next corner, `next` throttles re-pathing and `restUntil` holds the pause
     * end, all in game ticks.
     */
    private final Mob mob; private int step; private Vec3 target; private long next; private long restUntil;
    public WaveRunnerGoal(Mob mob){ this.mob=mob; setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }
    @Override public boolean canUse(){ return mob.isAlive()&&WaveDefense.enemy(mob); }
    @Override public boolean requiresUpdateEveryTick(){ return true; }
    @Override public void tick(){
        if(!(mob.level() instanceof ServerLevel level)) return;
        // Clearing the target each tick keeps the mob from switching to attacking.
        long now=level.getGameTime(); mob.setTarget(null);
        if(now<restUntil){ mob.getNavigation().stop(); return; }
        // Arenas are taken as 96 blocks apart on X; for example, x = 190 gives 189.5 / 96 ≈ 1.97,
        // which rounds to arena 2. Results are clamped to 0–2.
        int slot=Math.clamp((int)Math.round((mob.getX()-.5)/96),0,2);
        Vec3 center=new Vec3(WaveWorld.center(slot)+.5,65,.5);
        // Within two blocks (squared distance 4) the corner counts as reached; the first call has
        // no target and just picks a corner without resting.
        if(target==null||mob.position().distanceToSqr(target)<=4){
            // The angle steps 0, 90, 180 and 270 degrees, so corners go round in order at radius
            // 9.
            boolean arrived=target!=null; double angle=(step++%4)*Math.PI/2; target=center.add(Math.cos(angle)*9,0,Math.sin(angle)*9);
            if(arrived){ restUntil=now+30; mob.getNavigation().stop(); mob.playSound(SoundEvents.AMETHYST_BLOCK_CHIME,.6F,1.2F); return; }
        }
        // A path that cannot reach the corner is skipped, and another try happens 40 ticks later.
        if(now<next) return; next=now+40; level.sendParticles(ParticleTypes.END_ROD,target.x,target.y+.15,target.z,3,.2,.05,.2,0);
        Path path=mob.getNavigation().createPath(target.x,target.y,target.z,0); if(path!=null&&path.canReach()) mob.getNavigation().moveTo(path,1.2);
    }
}
