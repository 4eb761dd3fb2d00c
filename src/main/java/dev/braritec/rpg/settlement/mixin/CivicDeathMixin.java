/*
 * Hooks both ends of die for server-side villagers. At the head the colony is told the worker is
 * lost, while the entity is still fully intact. At the tail the villager's UUID string is removed
 * from the server's civic state and the level's civic runtime is invalidated.
 */
package dev.braritec.rpg.settlement.mixin;

import dev.braritec.rpg.settlement.CivicRuntime;
import dev.braritec.rpg.settlement.CivicState;
import dev.braritec.rpg.settlement.colony.ColonyRuntime;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.villager.Villager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Notifies the colony and removes the resident from the civic state when a villager dies. */
@Mixin(LivingEntity.class)
abstract class CivicDeathMixin {
    @Inject(method = "die", at = @At("HEAD"))
    private void colonyDeath(DamageSource source, CallbackInfo info) {
        // The client-side check keeps colony bookkeeping on the server only.
        if ((Object) this instanceof Villager villager && !villager.level().isClientSide())
            ColonyRuntime.workerLost(villager);
    }

    @Inject(method = "die", at = @At("TAIL"))
    private void death(DamageSource source, CallbackInfo info) {
        if ((Object) this instanceof Villager villager && !villager.level().isClientSide()) {
            CivicState.get(villager.level().getServer()).removeResident(villager.getUUID().toString());
            // Invalidation comes after removal, so the runtime hears of the change only once the
            // civic state no longer holds the resident.
            CivicRuntime.invalidate((ServerLevel) villager.level());
        }
    }
}
