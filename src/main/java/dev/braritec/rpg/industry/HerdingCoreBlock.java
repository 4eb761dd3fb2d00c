/*
 * Runs a self-rescheduling block tick every 5 game ticks that pushes nearby dropped items and
 * catalogued mobs towards a point 3.5 blocks above the block. Each pulse filters entities through
 * eligible, the fortification automation check and a line-of-sight clip. It then draws station
 * power from ElectricService and records the target count on the ledger node. Every pulled entity
 * is marked in FarmTether, which keeps mobs held between pulses. With a redstone signal, unready
 * hooks or no targets, idle resets the stored count to zero.
 */
package dev.braritec.rpg.industry;

import dev.braritec.rpg.fortification.FortificationHooks;
import dev.braritec.rpg.industry.electric.ElectricService;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Arcane Herding Core: while powered and without a redstone signal, pulls nearby
 * items and caged mob species towards a point above itself.
 */
public final class HerdingCoreBlock extends Block {
	public static final int PERIOD = 5;

	public HerdingCoreBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Override
	protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState previous, boolean moved) {
		// Only a fresh placement on the server starts the tick loop, which tick then keeps alive.
		if (!previous.is(this) && !level.isClientSide()) {
			level.scheduleTick(pos, this, PERIOD);
		}
	}

	@Override
	protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
		// Rescheduled first, so every early return below still leaves the loop running.
		level.scheduleTick(pos, this, PERIOD);

		if (level.hasNeighborSignal(pos) || !FortificationHooks.ready()) {
			idle(level, pos);
			return;
		}

		final var center = Vec3.atBottomCenterOf(pos).add(0, 3.5, 0);

		// At most 48 entities are considered per pulse.
		final var targets = new ArrayList<Entity>();
		int scanned = 0;

		for (final var entity : level.getEntities((Entity) null, new AABB(pos).inflate(16), HerdingCoreBlock::eligible)) {
			// The counter rises before the automation and sight checks, so rejected entities still
			// use up part of the 48.
			if (scanned++ >= 48) {
				break;
			}

			if (!FortificationHooks.get().automation(level, entity.blockPosition(), pos)) {
				continue;
			}

			// Skip entities whose line to the target point is blocked.
			final var clear = level.clip(new ClipContext(
					entity.position().add(0, Math.min(0.5, entity.getBbHeight() / 2.0f), 0),
					center,
					ClipContext.Block.COLLIDER,
					ClipContext.Fluid.NONE,
					entity
			)).getType() == HitResult.Type.MISS;

			// Mobs always count; items only while not yet at the target point.
			if (clear && (entity instanceof Mob || center.distanceToSqr(entity.position()) >= 0.49)) {
				// 0.49 is 0.7 squared, so an item within 0.7 blocks of the point is no longer a
				// target.
				targets.add(entity);
			}
		}

		if (targets.isEmpty()) {
			idle(level, pos);
			return;
		}

		final var ledger = ElectricService.ledger();

		// Without a ledger the pulse ends without idling, so the stored count is left as it was.
		if (ledger == null) {
			return;
		}

		if (!ElectricService.stationPower(
				level,
				pos,
				ElectricService.config().workshopPower(),
				ledger.owner(level, pos)
		)) {
			// stationPower must succeed before anything is pulled; when it fails, the count is
			// also left unchanged.
			return;
		}

		final var node = ledger.at(level, pos);

		if (
				node != null
						&& node.number("herding_targets") != targets.size()
		) {
			node.number("herding_targets", targets.size());
			// Dirtied only on a change, so a steady count causes no save.
			ledger.setDirty();
		}

		for (final var entity : targets) {
			FarmTether.mark(entity, pos);

			// Pull towards the target point with capped velocity.
			final var delta = center.subtract(entity.position());
			final var distance = delta.length();

			// Mobs within 0.7 blocks stay marked and counted but get no push.
			if (distance < 0.7) {
				continue;
			}

			// The push is added to the current velocity and then clamped per axis; for delta (0,
			// 6, 8) at distance 10, the force is (0, 0.108, 0.144).
			final var force = delta.scale(0.18 / distance);
			final var motion = entity.getDeltaMovement();
			entity.setDeltaMovement(
					Math.clamp(motion.x + force.x, -0.25, 0.25),
					Math.clamp(motion.y + force.y, -0.25, 0.18),
					Math.clamp(motion.z + force.z, -0.25, 0.25)
			);

			// Send the new velocity to clients.
			entity.syncVelocity = true;
		}
	}

	private static void idle(ServerLevel level, BlockPos pos) {
		ElectricService.idle(level, pos);

		final var ledger = ElectricService.ledger();
		final var node = ledger == null ? null : ledger.at(level, pos);

		if (node != null && node.number("herding_targets") != 0) {
			node.number("herding_targets", 0);
			ledger.setDirty();
		}
	}

	/**
	 * Matches a mob by comparing its entity-type registry key string, such as minecraft:zombie,
	 * against every cage's entity id.
	 */
	public static boolean eligible(Entity entity) {
		return entity.isAlive() && (
				entity instanceof ItemEntity
						|| (
								entity instanceof Mob
										&& IndustryCatalog.CAGES.stream().anyMatch(
												c -> c.entity().equals(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString())
										)
										// tamed animals, villagers and player-built golems are left alone
										&& !(entity instanceof TamableAnimal)
										&& !(entity instanceof AbstractVillager)
										&& (
												!(entity instanceof IronGolem golem)
														|| !golem.isPlayerCreated()
										)
						)
		);
	}
}
