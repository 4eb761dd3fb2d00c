/*
 * After one mob converts into another, carries dungeon tracking from the old UUID to the new mob.
 * A zombie villager cured into a villager is recorded as rescued in JusticeProofs and as defeated
 * for challenge and adventure state. Any other conversion is offered to both registries to swap
 * UUIDs. The lease follows only a generator-tracked mob, and the new mob is made persistent if
 * either registry tracked it.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.challenge.ChallengeGeneratorState;
import dev.braritec.rpg.classarena.AdventureGames;
import dev.braritec.rpg.industry.dungeon.DungeonMobLease;
import dev.braritec.rpg.settlement.justice.JusticeProofs;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.zombie.ZombieVillager;
import net.minecraft.world.entity.npc.villager.Villager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Mob.class)abstract class DungeonConversionMixin{
@Inject(method="convertTo",at=@At("RETURN"))private void forest$convertedFoe(CallbackInfoReturnable<Mob>ci){
    Mob original=(Mob)(Object)this,converted=ci.getReturnValue();
    // Stops on a failed conversion, a removed result, a client level, or a result in another
    // level, since all bookkeeping is keyed by this level's dimension.
    if(converted==null||converted.isRemoved()||!(original.level() instanceof ServerLevel level)||converted.level()!=level)return;
    // The cure path returns early, so a cured villager is never rebound into generator or
    // adventure tracking.
    if((Object)original instanceof ZombieVillager&&converted instanceof Villager){
        JusticeProofs.rescued(level.getServer(),original.getUUID(),GlobalPos.of(level.dimension(),original.blockPosition()),level.getGameTime());
        ChallengeGeneratorState.get(level.getServer()).markDefeated(level.dimension().identifier().toString(),original.getUUID());
        AdventureGames.confirmedDungeonDeath(level,original.getUUID());
        return;
    }
    // Both registry calls always run, with no short-circuit, so each one can rebind the mob even
    // when the other did not know it.
    boolean generator=ChallengeGeneratorState.get(level.getServer()).replaceMob(level.dimension().identifier().toString(),original.getUUID(),converted.getUUID());
    boolean adventure=AdventureGames.convertedDungeonFoe(level,original.getUUID(),converted.getUUID());
    if(generator)DungeonMobLease.converted(original,converted);
    if(generator||adventure)converted.setPersistenceRequired();
}
}
