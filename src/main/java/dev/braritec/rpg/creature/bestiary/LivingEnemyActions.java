/*
 * Runs a telegraphed attack cycle for one forest bestiary mob on the server. Each tick it checks
 * the target and territory and advances any lingering field, then moves through one of four
 * phases: idle approach, windup, dash or recovery. Windup fixes an aim point, a horizontal
 * direction and a victim. When the windup ends, perform() applies the kind's effect: a strike, an
 * arrow, a heal from a heat source, a reserved field or a dash. stop() and interrupt() force
 * recovery and release the field budget, and the save methods carry the remaining recovery across
 * reloads.
 */
package dev.braritec.rpg.creature.bestiary;

import dev.braritec.rpg.challenge.DesignedEncounterRhythm;
import dev.braritec.rpg.creature.CreatureAccess;
import dev.braritec.rpg.industry.CombatSignals;
import dev.braritec.rpg.industry.siege.BallistaControlState;
import dev.braritec.rpg.mobai.life.AdventureFields;
import dev.braritec.rpg.mobai.life.CreatureAdventureConfig;
import dev.braritec.rpg.mobai.life.LoadedMobNavigation;
import dev.braritec.rpg.spawn.ArmorSpawnDirector;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Holds the attack state of a single mob and kind for its lifetime, so every mob needs its own
 * instance.
 */
public final class LivingEnemyActions {
    /**
     * ticks counts down the current phase; at is the aim point, direction a horizontal unit vector
     * and origin the mob's position when windup began; rooted lists entities already slowed by the
     * current field.
     */
    private final PathfinderMob mob; private final BestiaryKind kind; private int phase; private int ticks; private Vec3 at = Vec3.ZERO; private Vec3 direction = Vec3.ZERO; private Vec3 origin = Vec3.ZERO; private int fieldTicks; private BlockPos heat; private final Set<UUID> rooted = new HashSet<>(); private int pathDelay; private long interruptRest; private UUID victim; private long nextVeteranStep; private int veteranSteps; private BlockPos veteranStep;
    public LivingEnemyActions(PathfinderMob mob, BestiaryKind kind){this.mob=mob;this.kind=kind;}
    /**
     * perform() throws for any other kind, so instances should only be made for kinds this
     * accepts.
     */
    public static boolean supports(BestiaryKind kind){return kind.origin==BestiaryKind.Origin.FOREST;}
    public int phase(){return phase;}
    /**
     * Keeps the last windup's aim point through recovery and stop() until the next windup
     * overwrites it.
     */
    public Vec3 committedAt(){return at;}
    private void pose(int state){if(mob instanceof BestiaryMonster monster)monster.pose((byte)state);}
    /**
     * Releases the field budget first, then forces recovery of at least 20 ticks even when the
     * kind's recovery is shorter, and clears all per-attack state.
     */
    public void stop(){dev.braritec.rpg.mobai.life.AdventureFields.releaseLivingBudget(mob);phase=2;ticks=Math.max(20,kind.recovery());fieldTicks=0;veteranSteps=0;veteranStep=null;victim=null;heat=null;rooted.clear();mob.getNavigation().stop();pose(2);}
    /**
     * Acts only during windup, during a dash or while a field is active, at most once per 120
     * overworld ticks, and only if the ballista reservation for this mob succeeds; it zeroes
     * horizontal velocity but keeps the vertical part.
     */
    public void interrupt(){if(!(mob.level() instanceof ServerLevel l)||phase!=1&&phase!=3&&fieldTicks<=0)return;long now=l.getServer().overworld().getGameTime();if(now<interruptRest||!BallistaControlState.get(l.getServer()).reserve(mob.getUUID(),now,0,120))return;interruptRest=now+120L;stop();mob.setDeltaMovement(0D,mob.getDeltaMovement().y,0D);}
    /**
     * Idle saves 0; any other phase saves the larger of the remaining ticks and the kind's
     * recovery, clamped to 0..120. For example, a windup with 5 ticks left and recovery 40 saves
     * 40.
     */
    public int recoveryForSave(){return Math.clamp(phase==0?0L:Math.max(ticks,kind.recovery()),0,120);}
    /**
     * stop() resets the state, then the saved value is clamped to 20..120, so a saved 0 still
     * restores 20 ticks of recovery.
     */
    public void restoreRecovery(int remaining){stop();ticks=Math.clamp(remaining,20,120);}
    /**
     * The target must be the mob's current target. The level is cast to ServerLevel, so this
     * relies on callers having already confirmed a server level.
     */
    private boolean valid(LivingEntity target){return target!=null&&target.isAlive()&&target==mob.getTarget()&&mob.canAttack(target)&&!mob.isAlliedTo(target)&&CreatureAccess.allows((ServerLevel)mob.level(),target.blockPosition(),BestiaryTypes.actor(mob));}
    // Phases: 0 idle/approach, 1 telegraphed windup, 2 recovery, 3 dash.
    public void tick(){if(!(mob.level() instanceof ServerLevel l))return;LivingEntity target=mob.getTarget();if(!valid(target)||!CreatureAccess.allows(l,mob.blockPosition(),BestiaryTypes.actor(mob))){stop();return;}field(l,target);if(phase==2){pose(2);mob.getNavigation().stop();if(--ticks<=0){phase=0;pose(0);}return;}if(phase==3){pose(3);mob.getNavigation().stop();if(--ticks>0&&step(l,direction.scale(kind==BestiaryKind.FOREST_EMBER_BEARER?0.22D:0.32D))){if(kind==BestiaryKind.FOREST_WAKE_TRACKER&&victim!=null&&victim.equals(target.getUUID())&&mob.distanceToSqr(target)<6.25D&&target.position().subtract(origin).multiply(1D,0D,1D).normalize().dot(direction)>0.82D&&hit(l,target,(float)kind.damage))recover();}else recover();return;}if(phase==1){pose(1);mob.getNavigation().stop();mob.getLookControl().setLookAt(at.x,at.y+0.8D,at.z);float yaw=(float)(Math.atan2(direction.z,direction.x)*180D/Math.PI)-90F;mob.setYRot(yaw);mob.setYBodyRot(yaw);if(ticks%8==0)warning(l);if(!victim.equals(target.getUUID())||!mob.hasLineOfSight(target))recover();else if(--ticks<=0){perform(l,target);if(phase!=3)recover();}return;}if(!mob.hasLineOfSight(target)){mob.getNavigation().stop();veteranSteps=0;return;}if(veteranApproach(l,target))return;if(mob.distanceToSqr(target)>kind.reach()*kind.reach()){if(--pathDelay<=0){pathDelay=20;LoadedMobNavigation.moveExact(mob,target.blockPosition(),0.85D);}return;}if(!DesignedEncounterRhythm.begin(l,mob))return;origin=mob.position();at=target.position();victim=target.getUUID();if(kind==BestiaryKind.FOREST_WAKE_TRACKER){Vec3 lead=target.getDeltaMovement().multiply(1D,0D,1D);if(lead.lengthSqr()>1D)lead=lead.normalize();at=at.add(lead.scale(veteran()?2.25D:1.5D));}direction=at.subtract(origin).multiply(1D,0D,1D).normalize();heat=null;if(veteran()&&kind==BestiaryKind.FOREST_VAULT_ANCHORER){Vec3 movement=target.getDeltaMovement().multiply(1D,0D,1D);if(movement.lengthSqr()>=0.04D)direction=movement.normalize();}if(veteran()&&kind==BestiaryKind.FOREST_EMBER_BEARER)direction=retreatDirection(l,target,direction).scale(-1D);if(kind==BestiaryKind.FOREST_STEAM_SIPHONER)heat=heatSource(l);phase=1;ticks=kind.windup();pose(1);warning(l);mob.playSound(LivingEnemyProfiles.sound(LivingEnemyProfiles.of(kind).windupSound()),0.6F,0.85F);}
    /**
     * 6.25 is 2.5 blocks squared; a dot product above 0.7 means the target lies within roughly 45
     * degrees of the committed direction.
     */
    private void perform(ServerLevel l, LivingEntity target){switch(kind){case FOREST_SHOAL_CUIRASSIER->{if(mob.distanceToSqr(target)<=6.25D&&target.position().subtract(mob.position()).multiply(1D,0D,1D).normalize().dot(direction)>0.7D)hit(l,target,(float)kind.damage);}
    case FOREST_STEAM_SIPHONER->{boolean connected=heat!=null&&hot(l,heat)&&mob.distanceToSqr(Vec3.atCenterOf(heat))<=36D&&clear(l,Vec3.atCenterOf(heat).add(0D,1D,0D),mob.getEyePosition());if(connected){mob.heal(1F);mob.addEffect(new MobEffectInstance(MobEffects.RESISTANCE,40,0));}if(target.position().distanceToSqr(at)<2.25D&&mob.distanceToSqr(target)<16D)hit(l,target,(float)kind.damage);}
    // The field lasts 60 ticks only if the budget is reserved at the aim point, otherwise none;
    // clearing rooted lets the new field slow everyone again.
    case FOREST_VAULT_ANCHORER->{fieldTicks=dev.braritec.rpg.mobai.life.AdventureFields.reserveLivingBudget(l,mob,at,60)?60:0;rooted.clear();if(mob.distanceToSqr(target)<6.25D)hit(l,target,(float)kind.damage);}
    // The field is centred on origin; flipping direction makes the 12-tick dash run opposite to
    // the windup direction, which for a veteran had already been set to the negated retreat.
    case FOREST_EMBER_BEARER->{fieldTicks=dev.braritec.rpg.mobai.life.AdventureFields.reserveLivingBudget(l,mob,origin,60)?60:0;direction=direction.scale(-1D);phase=3;ticks=12;}
    // Damage for this dash is checked on each dash tick inside tick(), not here.
    case FOREST_WAKE_TRACKER->{phase=3;ticks=14;}
    // Re-checks the target, sight, access at the aim block and loaded chunks along the path before
    // firing. The arrow cannot be picked up, deals half the scaled damage, and is aimed 0.8 above
    // the aim point at speed 1.4 with inaccuracy 2.
    case FOREST_HORIZON_WATCHER->{if(valid(target)&&mob.hasLineOfSight(target)&&CreatureAccess.allows(l,BlockPos.containing(at),BestiaryTypes.actor(mob))&&loadedLine(l,mob.getEyePosition(),at.add(0D,0.8D,0D))){Arrow arrow=new Arrow(l,mob,new ItemStack(Items.ARROW),null);arrow.pickup=AbstractArrow.Pickup.DISALLOWED;arrow.setBaseDamage(CanonicalActions.scaledDamage(mob,(float)kind.damage)*0.5D);Vec3 delta=at.add(0D,0.8D,0D).subtract(arrow.position());arrow.shoot(delta.x,delta.y,delta.z,1.4F,2F);l.addFreshEntity(arrow);}}
    default -> throw new IllegalStateException("Not an original Forest enemy");}}
    /**
     * Unlike stop(), this uses the kind's recovery with no 20-tick minimum and keeps the field
     * budget, so a field keeps running through recovery.
     */
    private void recover(){phase=2;ticks=kind.recovery();victim=null;pose(2);mob.getNavigation().stop();}
    /**
     * Requires both blocks loaded, access, a solid floor under the next position and no collision
     * for the shifted box; it only sets velocity and leaves movement to normal physics, and false
     * ends the dash.
     */
    private boolean step(ServerLevel l, Vec3 motion){Vec3 next=mob.position().add(motion);BlockPos p=BlockPos.containing(next);AABB box=mob.getBoundingBox().move(motion);if(!l.hasChunksAt(p,p.below())||!CreatureAccess.allows(l,p,BestiaryTypes.actor(mob))||!l.getBlockState(p.below()).isSolid()||!l.noCollision(mob,box))return false;mob.setDeltaMovement(motion.x,mob.getDeltaMovement().y,motion.z);return true;}
    /**
     * Returns whether hurtServer accepted the damage; the wake tracker's dash ends early only on a
     * successful hit.
     */
    private boolean hit(ServerLevel l,LivingEntity target,float amount){if(!valid(target)||!mob.hasLineOfSight(target))return false;mob.swingForAttack(InteractionHand.MAIN_HAND);return target.hurtServer(l,mob.damageSources().mobAttack(mob),CanonicalActions.scaledDamage(mob,amount));}
    /**
     * Telegraphs by kind: steam from the heat source to the eyes, a 4-block crit bar across the
     * aim point, smoke along the ember dash path, or otherwise a line from the eyes to the aim
     * point.
     */
    private void warning(ServerLevel l){if(kind==BestiaryKind.FOREST_STEAM_SIPHONER&&heat!=null)CombatSignals.line(l,Vec3.atCenterOf(heat).add(0D,0.8D,0D),mob.getEyePosition(),ParticleTypes.CLOUD);else if(kind==BestiaryKind.FOREST_VAULT_ANCHORER){Vec3 side=new Vec3(-direction.z,0D,direction.x);CombatSignals.line(l,at.add(side.scale(-2D)),at.add(side.scale(2D)),ParticleTypes.CRIT);}else if(kind==BestiaryKind.FOREST_EMBER_BEARER)CombatSignals.line(l,origin,origin.subtract(direction.scale(2.5D)),ParticleTypes.SMOKE);else CombatSignals.line(l,mob.getEyePosition(),at.add(0D,0.7D,0D),kind==BestiaryKind.FOREST_HORIZON_WATCHER?ParticleTypes.END_ROD:ParticleTypes.CRIT);}
    // Lingering field left by the anchorer or ember bearer: roots or burns the targets standing in it.
    private void field(ServerLevel l,LivingEntity target){if(fieldTicks<=0)return;if(!dev.braritec.rpg.mobai.life.AdventureFields.livingBudget(mob)){fieldTicks=0;return;}fieldTicks--;if(!CreatureAccess.allows(l,BlockPos.containing(origin),BestiaryTypes.actor(mob))){fieldTicks=0;return;}
    // During the field every tenth tick redraws the telegraph; after perform() flipped direction,
    // the flame line traces the ember's dash path.
    if(fieldTicks%10==0)if(kind==BestiaryKind.FOREST_VAULT_ANCHORER)warning(l);else if(kind==BestiaryKind.FOREST_EMBER_BEARER)CombatSignals.line(l,origin,origin.add(direction.scale(2.5D)),ParticleTypes.FLAME);
    // Effects apply only at fieldTicks 50, 40, 30, 20, 10 and 0, so the first 10 ticks only warn.
    // Candidates are the target or players, sorted by entity id and capped at maxTargets, counted
    // before the zone test. The anchorer zone is a 4-wide, 1.1-deep strip; the ember zone is 1.3
    // wide and 3.2 long, centred 1.2 ahead of origin. Anchorer slows each entity once per field if
    // the reservation succeeds; ember deals 2 scaled damage at 40, 20 and 0.
    if(fieldTicks>50||fieldTicks%10!=0)return;Vec3 center=kind==BestiaryKind.FOREST_VAULT_ANCHORER?at:origin.add(direction.scale(1.2D));AABB area=new AABB(center.add(-3,-0.5,-3),center.add(3,2,3));int count=0;for(LivingEntity v:l.getEntitiesOfClass(LivingEntity.class,area,e->e!=mob&&e.isAlive()&&!mob.isAlliedTo(e)&&mob.canAttack(e)&&(e==target||e instanceof Player)).stream().sorted(Comparator.comparingInt(Entity::getId)).toList()){if(++count>CreatureAdventureConfig.get(l.getServer()).maxTargets())break;Vec3 delta=v.position().subtract(center);boolean inside=kind==BestiaryKind.FOREST_VAULT_ANCHORER?Math.abs(delta.y)<0.65D&&Math.abs(delta.dot(direction))<0.55D&&Math.abs(delta.dot(new Vec3(-direction.z,0D,direction.x)))<2D:Math.abs(delta.y)<1D&&Math.abs(delta.dot(new Vec3(-direction.z,0D,direction.x)))<0.65D&&Math.abs(delta.dot(direction))<1.6D;if(inside&&CreatureAccess.allows(l,v.blockPosition(),BestiaryTypes.actor(mob))&&clear(l,center.add(0D,0.4D,0D),v.getEyePosition())){if(kind==BestiaryKind.FOREST_VAULT_ANCHORER){if(rooted.contains(v.getUUID()))continue;rooted.add(v.getUUID());if(BallistaControlState.get(l.getServer()).reserve(v.getUUID(),l.getServer().overworld().getGameTime(),0,120))v.addEffect(new MobEffectInstance(MobEffects.SLOWNESS,20,1));}
    else if(fieldTicks%20==0)v.hurtServer(l,mob.damageSources().mobAttack(mob),CanonicalActions.scaledDamage(mob,2F));}}}
    private boolean veteran(){return ArmorSpawnDirector.veteran(mob);}
    // Veteran melee and archer kinds sidestep to a flank before committing to an attack.
    private boolean veteranApproach(ServerLevel l,LivingEntity target){if(!veteran()||kind!=BestiaryKind.FOREST_SHOAL_CUIRASSIER&&kind!=BestiaryKind.FOREST_HORIZON_WATCHER)return false;if(veteranSteps>0){if(--veteranSteps<=0||veteranStep==null||!movable(l,Vec3.atBottomCenterOf(veteranStep)))mob.getNavigation().stop();else{if(veteranSteps%5==0)LoadedMobNavigation.moveExact(mob,veteranStep,0.85D);return true;}return false;}if(l.getGameTime()<nextVeteranStep||mob.distanceToSqr(target)<9D||mob.distanceToSqr(target)>(kind.reach()+2D)*(kind.reach()+2D))return false;nextVeteranStep=l.getGameTime()+160L;Vec3 forward=target.position().subtract(mob.position()).multiply(1D,0D,1D).normalize();Vec3 side=new Vec3(-forward.z,0D,forward.x).scale((mob.getUUID().getLeastSignificantBits()&1L)==0L?1.5D:-1.5D);Vec3 point=mob.position().add(side);if(!movable(l,point))return false;veteranStep=BlockPos.containing(point);veteranSteps=10;LoadedMobNavigation.moveExact(mob,veteranStep,0.85D);return true;}
    /**
     * Tests standing room at a point: both blocks loaded, access, a solid block below, and no
     * collision once the box is moved there.
     */
    private boolean movable(ServerLevel l,Vec3 point){BlockPos p=BlockPos.containing(point);return l.hasChunkAt(p)&&l.hasChunkAt(p.below())&&CreatureAccess.allows(l,p,BestiaryTypes.actor(mob))&&l.getBlockState(p.below()).isSolid()&&l.noCollision(mob,mob.getBoundingBox().move(point.subtract(mob.position())));}
    /**
     * Tries the away vector bent 0.65 to each side in turn, 2.5 blocks out, and takes the first
     * spot that can be stood on and is hidden from the target's eyes; otherwise it goes straight
     * away. The caller negates the result.
     */
    private Vec3 retreatDirection(ServerLevel l,LivingEntity target,Vec3 forward){Vec3 away=forward.scale(-1D);Vec3 side=new Vec3(-forward.z,0D,forward.x);for(int sign:new int[]{1,-1}){Vec3 candidate=away.add(side.scale(sign*0.65D)).normalize();Vec3 point=mob.position().add(candidate.scale(2.5D));if(movable(l,point)&&loadedLine(l,target.getEyePosition(),point.add(0D,mob.getEyeHeight(),0D))&&!clear(l,target.getEyePosition(),point.add(0D,mob.getEyeHeight(),0D)))return candidate;}return away;}
    /**
     * A heat source is a magma block with water in the block above, both chunks loaded.
     */
    private boolean hot(ServerLevel l,BlockPos p){return l.hasChunksAt(p,p.above())&&CreatureAccess.allows(l,p,BestiaryTypes.actor(mob))&&l.getBlockState(p).is(Blocks.MAGMA_BLOCK)&&l.getFluidState(p.above()).is(FluidTags.WATER);}
    /**
     * Scans 3 blocks sideways and from 4 below up to foot level for the nearest hot block in clear
     * sight. A veteran with a visible target subtracts half the target's squared distance, which
     * favours sources far from the target; returns null if none is found.
     */
    private BlockPos heatSource(ServerLevel l){BlockPos best=null;double distance=Double.POSITIVE_INFINITY;for(BlockPos p:BlockPos.betweenClosed(mob.blockPosition().offset(-3,-4,-3),mob.blockPosition().offset(3,0,3)))if(hot(l,p)){if(clear(l,Vec3.atCenterOf(p).add(0D,1D,0D),mob.getEyePosition())){double d=mob.distanceToSqr(Vec3.atCenterOf(p));if(veteran()&&mob.getTarget()!=null&&mob.hasLineOfSight(mob.getTarget()))d-=mob.getTarget().distanceToSqr(Vec3.atCenterOf(p))*0.5D;if(d<distance){distance=d;best=p.immutable();}}}return best;}
    /**
     * Samples every half block: 10 blocks gives 20 steps and 21 samples; more than 64 steps (over
     * 32 blocks) fails outright, and max(1, …) covers equal endpoints.
     */
    private boolean loadedLine(ServerLevel l,Vec3 from,Vec3 to){int steps=(int)Math.ceil(from.distanceTo(to)*2D);if(steps>64)return false;for(int step=0;step<=steps;step++)if(!l.hasChunkAt(BlockPos.containing(from.lerp(to,step/(double)Math.max(1,steps)))))return false;return true;}
    /**
     * Runs the loaded-chunk check first so the collider ray, which ignores fluids, is only cast
     * through loaded chunks.
     */
    private boolean clear(ServerLevel l,Vec3 from,Vec3 to){return loadedLine(l,from,to)&&l.clip(new ClipContext(from,to,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,mob)).getType()==HitResult.Type.MISS;}
}
