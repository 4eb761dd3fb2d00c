/*
 * Gives an endermite two behaviours. When hit by an attacker it can see, it hops two blocks away
 * and then holds a short escape rest. It also walks to dropped chorus fruit it may reach, eats one
 * from the stack and then rests. A single resting counter keeps the goal active through both
 * rests, and escape tells the two kinds apart.
 */
package dev.braritec.rpg.mobai.life;

import dev.braritec.rpg.creature.CreatureAccess;
import dev.braritec.rpg.creature.Variants;

import java.util.Comparator;
import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Endermite;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

public final class EndermiteBaitGoal extends Goal {
    private final Endermite mob;
    private ItemEntity fruit;
    private int resting;
    private int lastHurt;
    private BlockPos escape;

    public EndermiteBaitGoal(Endermite mob) { this.mob=mob; setFlags(EnumSet.of(Flag.MOVE,Flag.LOOK)); }

    public boolean canUse(){
        // A rest already under way keeps the goal active without a new scan.
        if(resting>0) return true;
        // Scans run only every 20 ticks.
        if(mob.tickCount%20!=0) return false;
        ServerLevel level=(ServerLevel)mob.level();
        // A hurt timestamp newer than the one last stored means a fresh hit. The stored value is
        // updated even when no escape block is found.
        if(mob.getLastHurtByMobTimestamp()>lastHurt&&mob.getLastHurtByMob()!=null&&Variants.visible(level,mob,mob.getLastHurtByMob())){
            lastHurt=mob.getLastHurtByMobTimestamp();
            // The flee direction is flattened to horizontal, so the target block is 2 blocks
            // straight away from the attacker.
            Vec3 away=mob.position().subtract(mob.getLastHurtByMob().position()).multiply(1,0,1).normalize();
            BlockPos point = BlockPos.containing(mob.position().add(away.scale(2.0)));
            // The flee block must be loaded air above a solid block. Otherwise the code moves on
            // to look for fruit.
            if(level.hasChunkAt(point)&&level.getBlockState(point).isAir()&&level.getBlockState(point.below()).isSolid()){
                escape=point;resting=16;LoadedMobNavigation.moveExact(mob,point,.9);return true;}
        }
        // Only the first eight fruit found are compared, and the nearest of those is chosen.
        fruit=level.getEntitiesOfClass(ItemEntity.class,mob.getBoundingBox().inflate(8),this::valid).stream().limit(8).min(Comparator.comparingDouble(mob::distanceToSqr)).orElse(null);
        return fruit!=null;
    }

    private boolean valid(ItemEntity item){
        // Only plain chorus fruit with no component changes qualifies. It must lie within 10
        // blocks (100 squared), be in sight, and pass CreatureAccess for its position and owner.
        return item!=null&&item.isAlive()&&item.getItem().is(Items.CHORUS_FRUIT)
                &&item.getItem().getComponentsPatch().isEmpty()
                &&mob.distanceToSqr(item)<100&&Variants.visible((ServerLevel)mob.level(),mob,item)
                &&CreatureAccess.allows((ServerLevel)mob.level(), item.blockPosition(),
                item.getOwner()==null?null:item.getOwner().getUUID());
    }
    public boolean canContinueToUse(){return resting>0||valid(fruit);}
    public boolean requiresUpdateEveryTick(){return true;}

    public void tick(){
        ServerLevel level=(ServerLevel)mob.level();
        // Pose 4 marks an escape and pose 2 a rest after eating. Navigation is only stopped after
        // eating, so the flee path can finish during an escape.
        if(resting>0){resting--;LivingWorldPose.begin(mob,escape==null?(byte)2:(byte)4,level.getGameTime()+2);if(escape==null)mob.getNavigation().stop();if(mob.tickCount%8==0)level.sendParticles(ParticleTypes.END_ROD,mob.getX(),mob.getY()+.1,mob.getZ(),1,.1,0,.1,0);if(resting==0)escape=null;return;}
        if(!valid(fruit)){fruit=null;return;}
        mob.setTarget(null);mob.getLookControl().setLookAt(fruit);
        if(mob.tickCount%20==0)level.sendParticles(ParticleTypes.END_ROD,fruit.getX(),fruit.getY()+.15,fruit.getZ(),1,.08,.02,.08,0);
        // 2.25 is 1.5 squared, so the endermite eats within 1.5 blocks. Setting a copy of the
        // shrunk stack pushes the new count out, and an empty stack removes the item.
        if(mob.distanceToSqr(fruit)<2.25){fruit.getItem().shrink(1);if(fruit.getItem().isEmpty())fruit.discard();else fruit.setItem(fruit.getItem().copy());fruit=null;resting=80;mob.getNavigation().stop();mob.playSound(SoundEvents.GENERIC_EAT.value(),.35F,1.5F);}
        else if(mob.tickCount%10==0)LoadedMobNavigation.moveExact(mob,fruit.blockPosition(),.8);
    }
    public void stop(){fruit=null;escape=null;mob.getNavigation().stop();LivingWorldPose.clear(mob);}
}
