/*
 * Drives a phantom through a committed swoop on its target, using a phase counter kept in the
 * shared combat state from LivingWorldState. Phase 0 circles a flight point and waits out the
 * cooldown. Phase 1 is a hovering wind-up, phase 2 is the dive, and phase 3 is a climb back out.
 * Every movement goes through aim, which hands the point to the phantom's own flight logic.
 * Because the state is shared, other phantoms can read each other's phase, and only one of them
 * dives at a given target at a time.
 */
package dev.braritec.rpg.mobai.life;

import dev.braritec.rpg.creature.Variants;
import dev.braritec.rpg.mobai.life.mixin.PhantomFlightAccess;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.phys.Vec3;

public final class CommittedPhantomGoal extends Goal {
    private final Phantom mob;
    private final AdventureCombatGoal.State state;
    private Vec3 point;
    private int unseen;

    /**
     * The state object is shared, so the 40-tick cooldown set here also overwrites whatever
     * another goal left there.
     */
    public CommittedPhantomGoal(Phantom mob) { this.mob=mob;this.state=LivingWorldState.of(mob).combat;state.cooldown=40;setFlags(EnumSet.of(Flag.MOVE,Flag.LOOK)); }
    /**
     * 4096 is 64 squared, so the goal only runs while the target is within 64 blocks.
     */
    public boolean canUse(){var t=mob.getTarget();return t!=null&&t.isAlive()&&mob.canAttack(t)&&!mob.isAlliedTo(t)&&mob.distanceToSqr(t)<4096;}
    public boolean canContinueToUse(){return canUse();} public boolean requiresUpdateEveryTick(){return true;}
    public void start(){point=mob.position();unseen=0;} public void stop(){state.phase=0;state.victim=null;state.cooldown=40;LivingWorldPose.clear(mob);}

    public void tick(){
        ServerLevel level=(ServerLevel)mob.level();LivingEntity e=mob.getTarget();if(e==null)return;
        // A long attack flagged elsewhere makes the phantom drop straight into recovery for this
        // tick.
        if(state.longAttack){state.longAttack=false;recover();return;} if(state.cooldown>0)state.cooldown--;
        boolean see=Variants.visible(level,mob,e);
        // Wind-up aims 0.35 above the phantom's own position and slows it by 20% per tick, so it
        // hangs in place. Losing sight of the target or a change of target cancels the swoop.
        if(state.phase==1){LivingWorldPose.begin(mob,(byte)1,level.getGameTime()+2);if(!e.getUUID().equals(state.victim)||!see){recover();return;}aim(mob.position().add(0,.35,0));mob.setDeltaMovement(mob.getDeltaMovement().scale(.8));mob.getLookControl().setLookAt(point.x,point.y,point.z);if(--state.ticks<=0){state.phase=2;state.ticks=40;aim(point);}return;}
        // A miss ends when the 40 ticks run out, on any collision, or once the phantom is within
        // one block of the dive point.
        if(state.phase==2){aim(point);if(!e.getUUID().equals(state.victim)||!see||!mob.getBoundingBox().inflate(.2).intersects(e.getBoundingBox())){if(--state.ticks<=0||mob.horizontalCollision||mob.verticalCollision||mob.position().distanceToSqr(point)<1)recover();return;}
            if(mob.canAttack(e)&&!mob.isAlliedTo(e))mob.doHurtTarget(level,e);recover();return;}
        if(state.phase==3){LivingWorldPose.begin(mob,(byte)2,level.getGameTime()+2);aim(point);if(--state.ticks<=0){state.phase=0;state.cooldown=20;}return;}
        if(!see){aim(point);if(++unseen>=100)mob.setTarget(null);return;}unseen=0;if(state.cooldown>0){aim(point);return;}
        if(mob.distanceToSqr(e)>1024){point=e.position().add(0,6,0);aim(point);return;}
        // The swoop waits while another phantom within 24 blocks is in wind-up or dive against the
        // same target.
        UUID id=e.getUUID();if(!level.getEntitiesOfClass(Phantom.class,mob.getBoundingBox().inflate(24),o->o!=mob&&o.isAlive()&&o.getTarget()!=null&&o.getTarget().getUUID().equals(id)&&(LivingWorldState.of(o).combat.phase==1||LivingWorldState.of(o).combat.phase==2)).stream().findAny().isEmpty()){aim(point);return;}
        point=e.position().add(0,e.getBbHeight()*.5,0);if(!level.hasChunkAt(BlockPos.containing(point)))return;
        state.victim=id;state.phase=1;state.ticks=CreatureAdventureConfig.get(level.getServer()).hostileWindup();mob.playSound(SoundEvents.PHANTOM_SWOOP,.8F,.8F);
        // Five cloud particles mark the path, at fractions 0, 0.2, 0.4, 0.6 and 0.8 of the way
        // from the phantom to the dive point.
        Vec3 a=mob.position();for(int i=0;i<5;i++){Vec3 p=a.lerp(point,i/5.0);if(level.hasChunkAt(BlockPos.containing(p)))level.sendParticles(ParticleTypes.CLOUD,p.x,p.y,p.z,1,.08,.08,.08,0);}
    }

    /**
     * The retreat point lies 4 blocks against the horizontal motion and 5 blocks up. If that block
     * is not loaded, the phantom's current position is used.
     */
    private void recover(){state.phase=3;state.ticks=CreatureAdventureConfig.get(((ServerLevel)mob.level()).getServer()).recoveryTicks();state.victim=null;Vec3 v=mob.getDeltaMovement().multiply(-1,0,-1).normalize().scale(4);Vec3 c=mob.position().add(v).add(0,5,0);point=mob.level().hasChunkAt(BlockPos.containing(c))?c:mob.position();aim(point);}
    private void aim(Vec3 p){if(p!=null)((PhantomFlightAccess)mob).forest$flightPoint(p);}
}
