/*
 * Gives adult farm animals two idle routines when nothing is bothering them: walking toward a
 * distant member of the same species, or standing still for a short rest. canUse chooses between
 * them on a staggered schedule. start fixes a deadline, canContinueToUse ends the routine early on
 * danger or when its condition fails, and stop sets the next scan and rest times.
 */
package dev.braritec.rpg.mobai.life;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Monster;

public final class FarmRoutineGoal extends Goal {
    private final Animal animal;
    private long nextScan,nextRest,finish;
    private Animal peer;
    private boolean resting;

    /**
     * The first rest is staggered by entity id. For id 5, floorMod(155, 400) is 155, so the first
     * rest comes 355 ticks after creation.
     */
    public FarmRoutineGoal(Animal animal){this.animal=animal;nextRest=animal.level().getGameTime()+200+Math.floorMod(animal.getId()*31,400);setFlags(EnumSet.of(Flag.MOVE));}

    private boolean free(){
        return animal.isAlive()&&!animal.isNoAi()&&!animal.isBaby()&&!animal.isInLove()&&!animal.isLeashed()
                &&!animal.isPassenger()&&!animal.isVehicle()&&animal.onGround()
                &&!animal.isInWater()&&!animal.isInLava()&&!animal.isOnFire()&&animal.hurtTime==0
                &&animal.getTarget()==null&&(animal.getLastHurtByMob()==null||animal.tickCount-animal.getLastHurtByMobTimestamp()>100);
    }
    private boolean safe(ServerLevel level){
        // The animal is unsafe in a thunderstorm under open sky, or when a living monster within 8
        // blocks is in its line of sight.
        return(!level.isThundering()||!level.canSeeSky(animal.blockPosition()))
                &&level.getEntitiesOfClass(Monster.class,animal.getBoundingBox().inflate(8),e->e.isAlive()&&animal.getSensing().hasLineOfSight(e)).isEmpty();
    }

    public boolean canUse(){
        if(!free()||!(animal.level() instanceof ServerLevel level))return false;
        long now=level.getGameTime();
        // Scans happen at most every 40 ticks, and only once the animal has stopped pathing.
        if(now<nextScan||!animal.getNavigation().isDone())return false;
        nextScan=now+40;peer=null;resting=false;
        if(!safe(level))return false;
        List<Animal> peers=level.getEntitiesOfClass(Animal.class,animal.getBoundingBox().inflate(12,3,12),
                e->e!=animal&&e.getType()==animal.getType()&&e.isAlive()&&!e.isBaby()&&!e.isLeashed()&&!e.isInLove());
        // A peer is only sought when no same-type adult is within 5 blocks. The nearest visible
        // one between 8 and 12 blocks away is chosen.
        if(peers.stream().noneMatch(e->animal.distanceToSqr(e)<25))
            peer=peers.stream().filter(e->animal.distanceToSqr(e)>=64&&animal.distanceToSqr(e)<=144
                    &&animal.getSensing().hasLineOfSight(e)).min(Comparator.comparingDouble(animal::distanceToSqr)).orElse(null);
        if(peer!=null&&LoadedMobNavigation.loaded(animal,peer.blockPosition()))return true;peer=null;
        // Resting needs the rest time to have passed and horizontal speed squared below 0.003,
        // which means the animal is nearly still.
        if(now<nextRest||animal.getDeltaMovement().horizontalDistanceSqr()>=.003)return false;
        resting=true;return true;
    }

    public void start(){
        // A rest lasts 120 ticks and a walk 100. A walk whose path fails gets a deadline of now,
        // so it ends at the next check.
        long now=animal.level().getGameTime();finish=now+(resting?120:100);
        if(resting){animal.getNavigation().stop();LivingWorldPose.begin(animal,(byte)2,finish);}
        else if(peer==null||!LoadedMobNavigation.move(animal,peer.blockPosition(),.8))finish=now;
    }

    public boolean canContinueToUse(){
        if(!free()||animal.level().getGameTime()>=finish)return false;
        // The safety check repeats every 10 ticks instead of every tick.
        if(animal.tickCount%10==0&&!safe((ServerLevel)animal.level()))return false;
        if(resting)return animal.getDeltaMovement().horizontalDistanceSqr()<.003;
        // A walk stops once the animal is within 3 blocks, or the peer is beyond 12 blocks, the
        // path is done, or the peer's block is unloaded.
        return peer!=null&&peer.isAlive()&&!peer.isLeashed()&&!peer.isInLove()&&animal.distanceToSqr(peer)>9
                &&animal.distanceToSqr(peer)<=144&&!animal.getNavigation().isDone()
                &&LoadedMobNavigation.loaded(animal,BlockPos.containing(peer.position()));
    }

    public void stop(){
        animal.getNavigation().stop();
        // After a rest, the next one waits 1000 ticks plus the same id-based stagger.
        if(resting){LivingWorldPose.clear(animal);nextRest=animal.level().getGameTime()+1000+Math.floorMod(animal.getId()*31,400);}
        resting=false;peer=null;nextScan=animal.level().getGameTime()+100;
    }
}
