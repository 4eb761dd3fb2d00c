/*
 * Gives llamas a delayed spit and light family defence. prepare schedules a spit 16 ticks ahead
 * under a windup pose instead of firing at once, and tick fires it when due and then rests 60
 * ticks. While performRangedAttack runs from tick, spitExecuting makes prepare return false. Every
 * 40 ticks an idle llama also targets a visible recent attacker of a nearby llama.
 */
package dev.braritec.rpg.mobai.life;

import dev.braritec.rpg.creature.Variants;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.equine.Llama;

public final class LlamaDefense {
	private LlamaDefense() {}
	public static boolean prepare(Llama llama, LivingEntity target) {
		LivingWorldState state = LivingWorldState.of(llama); if (state.spitExecuting) return false;
		if (!(llama.level() instanceof ServerLevel l)) return false;
		// Returns true without scheduling anything while a spit is pending or resting. Returning
		// true also covers every other refusal below.
		long now = l.getGameTime(); if (state.spitDue > 0 || state.spitRest > now) return true;
		if (target == null || !target.isAlive() || llama.isAlliedTo(target) || !llama.canAttack(target) || !Variants.visible(l, llama, target)) return true;
		// If another llama within 8 blocks already has a pending spit at the same target and can
		// see it, this one holds off, so spits do not land all at once.
		boolean other = l.getEntitiesOfClass(Llama.class, llama.getBoundingBox().inflate(8), n -> n != llama && n.getTarget() == target && LivingWorldState.of(n).spitDue > now && n.hasLineOfSight(target)).stream().limit(3).findAny().isPresent();
		if (other) return true; state.spitVictim = target.getUUID(); state.spitDue = now + 16;
		LivingWorldPose.begin(llama, LivingWorldPose.WINDUP, state.spitDue);
		llama.playSound(SoundEvents.LLAMA_AMBIENT, 0.7F, 0.8F); return true;
	}
	public static void tick(Llama llama, ServerLevel l) {
		LivingWorldState state = LivingWorldState.of(llama); long now = l.getGameTime();
		if (state.spitDue > 0 && now >= state.spitDue) {
			Entity entity = state.spitVictim == null ? null : l.getEntity(state.spitVictim);
			// Cleared before the attack, so a failed or skipped spit still starts the rest and is
			// not retried.
			state.spitDue = 0; state.spitVictim = null; state.spitRest = now + 60;
			LivingWorldPose.begin(llama, LivingWorldPose.REST, now + 20);
			// 144 is 12 blocks squared.
			if (entity instanceof LivingEntity victim && victim.isAlive() && llama.distanceToSqr(victim) < 144 && Variants.visible(l, llama, victim) && !llama.isAlliedTo(victim)) {
				// finally resets the flag even if the attack throws, so later prepare calls are
				// not blocked.
				state.spitExecuting = true; try { llama.performRangedAttack(victim, 1); } finally { state.spitExecuting = false; }
			}
		}
		// Auxílio mínimo da família: somente atacantes recentes e visíveis de lhamas vizinhas viram alvo.
		if (llama.tickCount % 40 == 0 && llama.getTarget() == null) for (Llama neighbour : l.getEntitiesOfClass(Llama.class, llama.getBoundingBox().inflate(8), n -> n != llama && n.isAlive()).stream().limit(3).toList()) {
			LivingEntity aggressor = neighbour.getLastHurtByMob();
			// 160 ticks after the neighbour was hurt; only the first valid aggressor among up to
			// three neighbours is taken.
			if (aggressor != null && aggressor.isAlive() && neighbour.tickCount - neighbour.getLastHurtByMobTimestamp() < 160 && llama.canAttack(aggressor) && !llama.isAlliedTo(aggressor) && Variants.visible(l, llama, aggressor)) { llama.setTarget(aggressor); break; }
		}
	}
}
