/*
 * Gives adult pandas two family behaviours. Every 40 ticks, at most once per configured social
 * interval, a free adult either hands one bamboo to a nearby visible cub or, if it has none to
 * give and stands within 2 blocks, swaps looks with it and shows happy particles. evade rolls an
 * adult up to 3 blocks away from a recent attacker within 4 blocks, with a 200-tick cooldown.
 */
package dev.braritec.rpg.mobai.life;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.panda.Panda;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

public final class PandaFamilyRoutine {
	private PandaFamilyRoutine() {}
	public static void tick(Panda panda, ServerLevel l) {
		if (panda.tickCount % 40 != 0 || panda.isBaby() || panda.isSleeping() || panda.getTarget() != null) return;
		LivingWorldState state = LivingWorldState.of(panda); long now = l.getGameTime(); if (state.socialRest > now) return;
		// The interval starts before a cub is looked for, so a check that finds no cub still waits
		// the whole interval.
		state.socialRest = now + CreatureAdventureConfig.get(l.getServer()).socialIntervalTicks();
		// The cub must be a visible baby within 4 blocks; of at most three matches, only the first
		// is used.
		Panda cub = l.getEntitiesOfClass(Panda.class, panda.getBoundingBox().inflate(4), p -> p != panda && p.isAlive() && p.isBaby() && panda.hasLineOfSight(p)).stream().limit(3).findFirst().orElse(null);
		if (cub == null) return;
		ItemStack food = panda.getMainHandItem();
		// Only one bamboo moves, and only when the cub's hand is empty; the adult's stack shrinks
		// by one.
		if (food.is(Items.BAMBOO) && cub.getMainHandItem().isEmpty()) { cub.setItemSlot(EquipmentSlot.MAINHAND, food.copyWithCount(1)); food.shrink(1); panda.eat(false); cub.sit(true); cub.eat(true); }
		else if (!panda.isRolling() && !panda.isSitting() && !panda.isLeashed() && panda.distanceToSqr(cub) < 4) { panda.getLookControl().setLookAt(cub); cub.getLookControl().setLookAt(panda); l.sendParticles(ParticleTypes.HAPPY_VILLAGER, panda.getX(), panda.getY() + 1, panda.getZ(), 2, 0.2, 0.2, 0.2, 0); }
	}
	public static void evade(Panda panda) {
		if (panda.isBaby() || panda.isRolling() || panda.isLeashed() || !(panda.level() instanceof ServerLevel l)) return;
		// 16 is 4 blocks squared.
		LivingEntity source = panda.getLastHurtByMob(); if (source == null || !panda.hasLineOfSight(source) || source.distanceToSqr(panda) > 16) return;
		LivingWorldState state = LivingWorldState.of(panda); if (state.rollRest > l.getGameTime()) return;
		// Horizontal unit vector pointing from the attacker to the panda.
		Vec3 away = panda.position().subtract(source.position()).multiply(1, 0, 1).normalize();
		// Each of the 1, 2 and 3 block steps must be loaded, have a collidable block below and
		// leave room for the panda. Any failure aborts without starting the cooldown.
		for (int n = 1; n <= 3; n++) { BlockPos q = BlockPos.containing(panda.position().add(away.scale(n))); if (!l.hasChunkAt(q) || l.getBlockState(q.below()).getCollisionShape(l, q.below()).isEmpty() || !l.noCollision(panda, panda.getBoundingBox().move(away.scale(n)))) return; }
		// The yaw is taken from atan2(-x, z) in degrees, so the panda faces along the escape
		// direction before it rolls.
		state.rollRest = l.getGameTime() + 200; panda.setYRot((float) (Math.atan2(-away.x, away.z) * 180 / Math.PI)); panda.sit(false); panda.roll(true);
	}
}
