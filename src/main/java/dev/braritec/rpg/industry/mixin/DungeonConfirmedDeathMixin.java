/*
 * Gates the damage and death of living entities for dungeon, challenge and regional-boss
 * bookkeeping. At the head of hurtServer, damage is refused to mobs whose regional reward capacity
 * is used up, to lease-managed mobs while the challenge state is invalid, and to players in reward
 * recovery. A second head hook records health so that the return hook credits the attacking player
 * only when the hit both succeeded and lowered health. On die, the head hook may cancel the death
 * through DungeonMobLease.beforeDeath, and the tail hook credits the killer and records confirmed
 * regional defeats. Entities or sources excluded by CreativeMobContexts never earn credit.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.challenge.ChallengeGeneratorState;
import dev.braritec.rpg.classarena.AdventureGames;
import dev.braritec.rpg.creature.ForestCreature;
import dev.braritec.rpg.industry.dungeon.DungeonMobLease;
import dev.braritec.rpg.industry.dungeon.DungeonRewardJournal;
import dev.braritec.rpg.industry.forging.CreativeMobContexts;
import dev.braritec.rpg.settlement.exchange.EconomyRealm;
import dev.braritec.rpg.spawn.RegionalBossRuntime;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.npc.villager.AbstractVillager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)abstract class DungeonConfirmedDeathMixin{
/**
 * Vanilla flag read by both die hooks: the head hook skips entities that are already dead, and the
 * tail hook acts only when a death actually happened.
 */
@Shadow protected boolean dead;
/**
 * Written at every hurtServer head and compared at its return; there is one value per entity, so
 * it is meaningful only within a single call.
 */
@Unique private float forest$healthBeforeHit;
/**
 * Credit goes only to a connected, living, non-spectator server player in this same level who
 * passes EconomyRealm.player. It is keyed by dimension id, this entity's UUID and the player's
 * UUID.
 */
@Unique private void forest$credit(ServerLevel level,DamageSource source){
    if(CreativeMobContexts.progressExcluded((Entity)(Object)this)||CreativeMobContexts.progressExcluded(source))return;
    if(source.getEntity() instanceof ServerPlayer p&&p.connection!=null&&!p.hasDisconnected()&&p.isAlive()&&!p.isSpectator()&&p.level()==level&&EconomyRealm.player(p))
        ChallengeGeneratorState.get(level.getServer()).contribute(level.dimension().identifier().toString(),((LivingEntity)(Object)this).getUUID(),p.getUUID());
}
@Inject(method="hurtServer",at=@At("HEAD"))private void forest$beforeContribution(ServerLevel level,DamageSource source,float amount,CallbackInfoReturnable<Boolean>ci){
    forest$healthBeforeHit=((LivingEntity)(Object)this).getHealth();
}
/**
 * A hit counts only if hurtServer returned true and health fell; a hit that returns true but
 * leaves health at 20 of 20 credits nothing.
 */
@Inject(method="hurtServer",at=@At("RETURN"))private void forest$confirmedContribution(ServerLevel level,DamageSource source,float amount,CallbackInfoReturnable<Boolean>ci){
    LivingEntity self=(LivingEntity)(Object)this;
    if(self instanceof Mob&&Boolean.TRUE.equals(ci.getReturnValue())&&self.getHealth()<forest$healthBeforeHit)
        forest$credit(level,source);
}
@Inject(method="hurtServer",at=@At("HEAD"),cancellable=true)
private void forest$recoveryFence(ServerLevel level,DamageSource source,float amount,CallbackInfoReturnable<Boolean>ci){
    // A mob whose regional reward capacity is exhausted takes no damage at all, and an attacking
    // server player is sent the recovery notice.
    if((Object)this instanceof Mob regional&&!RegionalBossRuntime.rewardCapacity(regional)){
        if(source.getEntity() instanceof ServerPlayer actor)DungeonMobLease.recoveryNotice(actor);
        ci.setReturnValue(false);
        return;
    }
    // Lease-managed mobs cannot be damaged while the challenge state is invalid. Villagers, tamed
    // animals and ForestCreatures with a caretaker are exempt and stay damageable.
    if((Object)this instanceof Mob mob&&DungeonMobLease.managed(mob)&&!ChallengeGeneratorState.get(level.getServer()).valid()&&!(mob instanceof AbstractVillager)&&(!(mob instanceof TamableAnimal pet)||!pet.isTame())&&(!(mob instanceof ForestCreature creature)||creature.caretaker()==null)){
        if(source.getEntity() instanceof ServerPlayer actor)DungeonMobLease.recoveryNotice(actor);ci.setReturnValue(false);return;
    }
    // A player in reward recovery takes no damage and is disconnected if still connected; damage
    // is refused even when the player has already disconnected.
    if((Object)this instanceof ServerPlayer p&&DungeonRewardJournal.recovering(p)){if(!p.hasDisconnected())p.connection.disconnect(Component.translatable("dungeon.braritec_rpg.reward_recovery"));ci.setReturnValue(false);}
}
@Inject(method="die",at=@At("HEAD"),cancellable=true)
private void forest$noCancelledFoeLoot(DamageSource source,CallbackInfo ci){
    // Applies only to a mob on the server that is not already dead; when beforeDeath returns true,
    // the whole death is cancelled.
    if(!dead&&(Object)this instanceof Mob mob&&mob.level() instanceof ServerLevel level&&DungeonMobLease.beforeDeath(mob,level))ci.cancel();
}
@Inject(method="die",at=@At("TAIL"))private void forest$confirmedEnemyDeath(DamageSource source,CallbackInfo ci){
    LivingEntity entity=(LivingEntity)(Object)this;
    // An excluded entity or source skips both the credit and the defeat marking.
    if(CreativeMobContexts.progressExcluded(entity)||CreativeMobContexts.progressExcluded(source))return;
    // dead is checked again at the tail, so a die call that ended without killing records nothing.
    if(dead&&entity instanceof Mob&&entity.level() instanceof ServerLevel level){
        forest$credit(level,source);
        // The defeat is stored in ChallengeGeneratorState and AdventureGames only when
        // RegionalBossRuntime confirms the death.
        if(RegionalBossRuntime.confirmedDeath(entity)){
            ChallengeGeneratorState.get(level.getServer()).markDefeated(level.dimension().identifier().toString(),entity.getUUID());
            AdventureGames.confirmedDungeonDeath(level,entity.getUUID());
        }
    }
}
}
