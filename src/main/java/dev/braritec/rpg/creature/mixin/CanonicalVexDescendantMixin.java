/*
 * Intercepts the point where the evoker summon spell adds each new entity to the world. Only a Vex
 * whose owner is a Mob is examined; any other entity is added unchanged. CreativeMobContexts first
 * decides whether the Vex may exist at all. For a tested caster, CanonicalSummons then checks and
 * records the summon capacity.
 */
package dev.braritec.rpg.creature.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.braritec.rpg.creature.bestiary.CanonicalSummons;
import dev.braritec.rpg.industry.forging.CreativeMobContexts;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Vex;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Controls the Vex spawned by the native EvokerSummonSpellGoal: disallowed
 * descendants are discarded, and for tested casters the Vex is bound and
 * counted against the caster's native summon capacity.
 */
@Mixin(targets = "net.minecraft.world.entity.monster.illager.Evoker$EvokerSummonSpellGoal")
abstract class CanonicalVexDescendantMixin {
    /**
     * The order matters. Capacity is checked before binding, and binding happens before the add,
     * so the Vex enters the world already bound. nativeRaised is counted only after the level is
     * confirmed to hold this exact Vex under its UUID, so an add that did not take is never
     * counted.
     */
    @WrapOperation(method = "performSpellCasting",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerLevel;addFreshEntityWithPassengers(Lnet/minecraft/world/entity/Entity;)V"))
    private void forest$nativeSummonOrigin(ServerLevel level, Entity child, Operation<Void> original) {
        if (child instanceof Vex vex && vex.getOwner() instanceof Mob caster) {
            if (!CreativeMobContexts.descendant(level, child, caster)) {
                child.discard();
                return;
            }
            if (CreativeMobContexts.test(caster)) {
                // A caster with no capacity left loses the new Vex before it ever enters the
                // world.
                if (CanonicalSummons.nativeCapacity(caster) <= 0) { vex.discard(); return; }
                CanonicalSummons.bind(vex, caster);
                original.call(level, child);
                if (level.getEntity(vex.getUUID()) == vex)
                    CanonicalSummons.nativeRaised(caster, vex);
                return;
            }
        }
        original.call(level, child);
    }
}
