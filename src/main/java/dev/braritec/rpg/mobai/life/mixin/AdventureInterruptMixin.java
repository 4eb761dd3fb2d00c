/*
 * Runs after a living entity takes damage. If the damage actually landed on a mob and was heavy,
 * came from llama spit or was caused by a dolphin, attacks in progress are broken off. Each combat
 * system the mob may carry is told in turn: the adventure goal, bestiary attack goals on
 * non-bestiary mobs with a canonical profile, shulker pressure, and werewolf creature combat
 * goals. Pandas separately get a one-in-three chance to evade on heavy hits.
 */
package dev.braritec.rpg.mobai.life.mixin;

import dev.braritec.rpg.creature.CreatureCombatGoal;
import dev.braritec.rpg.creature.CreatureKind;
import dev.braritec.rpg.creature.ForestCreature;
import dev.braritec.rpg.creature.bestiary.BestiaryAttackGoal;
import dev.braritec.rpg.creature.bestiary.BestiaryMonster;
import dev.braritec.rpg.creature.bestiary.CanonicalProfiles;
import dev.braritec.rpg.mobai.life.AdventureCombatGoal;
import dev.braritec.rpg.mobai.life.PandaFamilyRoutine;
import dev.braritec.rpg.mobai.life.ShulkerPressureGoal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.animal.dolphin.Dolphin;
import net.minecraft.world.entity.animal.panda.Panda;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.entity.projectile.LlamaSpit;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
abstract class AdventureInterruptMixin {
    @Inject(method = "hurtServer", at = @At("RETURN"))
    private void interruption(ServerLevel l, DamageSource source,
                              float amount, CallbackInfoReturnable<Boolean> ci) {
        // Only damage that hurtServer reports as taken counts. A false or null return leaves
        // attacks untouched, as does a victim that is not a Mob.
        if (!Boolean.TRUE.equals(ci.getReturnValue())
                || !((Object) this instanceof Mob mob)) return;
        boolean spit = source.getDirectEntity() instanceof LlamaSpit;
        // nextInt(3) == 0 gives a one in three chance. A 1.5 damage hit never triggers evasion,
        // while a 2.0 hit can.
        if (mob instanceof Panda panda && amount >= 2 && panda.getRandom().nextInt(3) == 0) {
            PandaFamilyRoutine.evade(panda);
        }
        // Heavy hits, llama spit and dolphin attacks break any attack in progress
        if (amount >= 2 || spit || source.getEntity() instanceof Dolphin) {
            AdventureCombatGoal.interrupt(mob);
            // BestiaryMonster instances are skipped here. Only other mobs with a canonical profile
            // have their BestiaryAttackGoal instances interrupted, found by scanning every
            // registered goal whether or not it is running.
            if (!(mob instanceof BestiaryMonster)
                    && CanonicalProfiles.of(mob) != null) {
                for (WrappedGoal wrapped : mob.getGoalSelector().getAvailableGoals()) {
                    if (wrapped.getGoal() instanceof BestiaryAttackGoal goal) goal.interrupt();
                }
            }
            if (mob instanceof Shulker shulker) ShulkerPressureGoal.interrupt(shulker);
            // Only werewolf forest creatures have their CreatureCombatGoal interrupted; other
            // creature kinds keep attacking.
            if (mob instanceof ForestCreature forest && forest.kind == CreatureKind.WEREWOLF) {
                for (WrappedGoal wrapped : forest.getGoalSelector().getAvailableGoals()) {
                    if (wrapped.getGoal() instanceof CreatureCombatGoal goal) goal.interrupt();
                }
            }
        }
    }
}
