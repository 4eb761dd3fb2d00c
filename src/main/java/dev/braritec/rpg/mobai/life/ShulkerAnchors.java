/*
 * Turns tagged shulker bullets into stationary anchor fields. When a DELIVERY bullet reaches a
 * living target, arrive spawns a FIELD-tagged bullet at that spot. tick then holds each field in
 * place and discards it once its owner is gone or the spot is no longer allowed. Every ten ticks
 * the field applies AdventureFields control to its owner's current target. The two tags are the
 * only link between the two calls.
 */
package dev.braritec.rpg.mobai.life;

import dev.braritec.rpg.creature.CreatureAccess;
import dev.braritec.rpg.creature.Variants;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.entity.projectile.ShulkerBullet;
import net.minecraft.world.phys.Vec3;

/** Spawns anchor fields where delivery bullets land and keeps them bound to their owner. */
public final class ShulkerAnchors {
	public static final String DELIVERY = "forest.anchor.delivery";
	public static final String FIELD = "forest.anchor.field";

	private ShulkerAnchors() {
	}

	/**
	 * Acts only on the server, for a delivery bullet owned by a shulker whose target is still
	 * alive.
	 */
	public static void arrive(ShulkerBullet projectile, LivingEntity target) {
		if (!(projectile.level() instanceof ServerLevel level) || !projectile.entityTags().contains(DELIVERY) || !(projectile.getOwner() instanceof Shulker owner) || !target.isAlive()) {
			return;
		}
		Vec3 position = target.position();
		if (!level.hasChunkAt(BlockPos.containing(position)) || !CreatureAccess.allows(level, BlockPos.containing(position), null) || !(level.getEntitiesOfClass(ShulkerBullet.class, owner.getBoundingBox().inflate(24), bullet -> bullet.entityTags().contains(FIELD) && bullet.getOwner() == owner).stream().limit(3).count() < 2)) {
			return;
		}
		var anchor = new ShulkerBullet(level, owner, target, Direction.Axis.Y);
		anchor.addTag(FIELD);
		// The field sits a quarter block above the target's feet with no motion, so it stays where
		// the hit happened.
		anchor.setPos(position.x, position.y + 0.25, position.z);
		anchor.setDeltaMovement(Vec3.ZERO);
		level.addFreshEntity(anchor);
		level.playSound(null, anchor.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.HOSTILE, 0.8F, 0.65F);
	}

	public static void tick(ShulkerBullet anchor, ServerLevel level) {
		if (!(anchor.getOwner() instanceof Mob owner) || !owner.isAlive() || !CreatureAccess.allows(level, anchor.blockPosition(), null)) {
			anchor.discard();
			return;
		}
		// Velocity is zeroed every tick, not just at spawn, so the field never drifts.
		anchor.setDeltaMovement(Vec3.ZERO);
		if (anchor.tickCount % 10 != 0) {
			return;
		}
		for (var index = 0; index < 8; index++) {
			// Eight points at 45-degree steps trace a circle of radius 1.7, the same reach used
			// for the control check below.
			var angle = index * Math.PI / 4;
			level.sendParticles(ParticleTypes.END_ROD, anchor.getX() + Math.cos(angle) * 1.7, anchor.getY(), anchor.getZ() + Math.sin(angle) * 1.7, 1, 0, 0, 0, 0);
		}
		// The filter matches only the owner's current target, so at most one entity is controlled.
		level.getEntitiesOfClass(LivingEntity.class, anchor.getBoundingBox().inflate(1.7), candidate -> candidate == owner.getTarget() && owner.canAttack(candidate) && !owner.isAlliedTo(candidate)).stream().limit(CreatureAdventureConfig.get(level.getServer()).maxTargets()).forEach(target -> {
			if (Variants.visible(level, anchor, target)) {
				AdventureFields.control(target, level.getGameTime(), CreatureAdventureConfig.get(level.getServer()).anchorControlTicks(), owner);
			}
		});
	}
}
