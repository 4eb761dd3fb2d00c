/*
 * Keeps dropped items from drifting across territory borders on their own. After each move,
 * crossedColumns lists the block columns the item passed over horizontally. allowsMovement turns
 * those columns into a list of domain changes and asks ItemTerritoryMovementPolicy to judge it. If
 * the path is refused, enforceAfterMove puts the item back at its previous position, stops it, and
 * sends a hint to its thrower if that player is online.
 */
package dev.braritec.rpg.territory;

import dev.braritec.rpg.feedback.ContextualFeedbackService;
import dev.braritec.rpg.mixin.ItemEntityAccessor;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.Vec3;

/** Physics-agnostic containment for spontaneous dropped-item movement. */
public final class ItemTerritoryMovementService {
	/**
	 * Motion spanning more columns than this, counted as 1 plus the X and Z cell distances, yields
	 * an empty list and is therefore refused.
	 */
	static final int MAX_TRAVERSED_COLUMNS = 64;

	private ItemTerritoryMovementService() {
	}

	/** Reverts any cumulative motion that exits the effective domain traversed since the previous tick. */
	public static void enforceAfterMove(ItemEntity item, Vec3 previousPosition) {
		// Client-side levels and removed items are never corrected.
		if (!(item.level() instanceof ServerLevel level) || item.isRemoved()) return;
		Vec3 currentPosition = item.position();
		if (previousPosition.equals(currentPosition)) return;
		UUID ownerId = throwerId(item);
		if (allowsMovement(level, previousPosition, currentPosition, ownerId)) return;
		// Move the item back to where it was and stop its motion.
		item.snapTo(previousPosition);
		item.setDeltaMovement(Vec3.ZERO);
		// The hint is keyed "item_boundary" and goes only to an online thrower; items with no
		// thrower are still reverted, just without any feedback.
		if (ownerId != null && level.getServer().getPlayerList().getPlayer(ownerId) instanceof ServerPlayer owner) {
			ContextualFeedbackService.hint(owner, "item_boundary", 8_000L,
				"feedback.braritec_rpg.item_boundary");
		}
	}

	static boolean allowsMovement(
		ServerLevel level, Vec3 startPosition, Vec3 endPosition, UUID ownerId) {
		List<BlockPos> columns = crossedColumns(startPosition, endPosition);
		// Reject unknown motion instead of inventing a safe territory.
		if (columns.isEmpty()) return false;
		List<BeaconClaim> territories = new ArrayList<>(columns.size());
		BeaconClaim previous = null;
		boolean first = true;
		for (BlockPos column : columns) {
			// Crossing an unloaded column refuses the whole move rather than treating that column
			// as unclaimed.
			if (!level.isLoaded(column)) return false;
			BeaconClaim claim = BeaconClaimService.activeClaim(level, column);
			// Consecutive columns in the same domain collapse into one entry. The first column is
			// always kept, even when its claim is null, so the policy only sees real domain
			// changes.
			if (!first && BeaconTerritoryBoundary.sameAutomationDomain(previous, claim)) {
				continue;
			}
			territories.add(claim);
			previous = claim;
			first = false;
		}
		return ItemTerritoryMovementPolicy.allowsPath(territories, ownerId);
	}

	static List<BlockPos> crossedColumns(Vec3 start, Vec3 end) {
		// This is a grid walk on the X/Z plane, parameterised by t from 0 at start to 1 at end.
		if (!finite(start) || !finite(end)) return List.of();
		int currentX = Mth.floor(start.x);
		int currentZ = Mth.floor(start.z);
		int targetX = Mth.floor(end.x);
		int targetZ = Mth.floor(end.z);
		// For example, (0.5, 0.5) to (3.2, 1.7) gives 1 + 3 + 1 = 5. The real count can be lower,
		// because a corner hit steps both axes at once.
		long estimatedCount = 1L + Math.abs((long) targetX - currentX)
			+ Math.abs((long) targetZ - currentZ);
		if (estimatedCount > MAX_TRAVERSED_COLUMNS) return List.of();
		// Every column uses the starting block Y, so vertical motion is ignored.
		int y = Mth.floor(start.y);
		List<BlockPos> result = new ArrayList<>((int) estimatedCount);
		result.add(new BlockPos(currentX, y, currentZ));
		if (currentX == targetX && currentZ == targetZ) return List.copyOf(result);

		double dx = end.x - start.x;
		double dz = end.z - start.z;
		int stepX = Integer.compare(targetX, currentX);
		int stepZ = Integer.compare(targetZ, currentZ);
		// deltaX is the t needed to cross one whole cell in X; a motionless axis gets infinity so
		// it never wins a comparison.
		double deltaX = stepX == 0 ? Double.POSITIVE_INFINITY : 1.0D / Math.abs(dx);
		double deltaZ = stepZ == 0 ? Double.POSITIVE_INFINITY : 1.0D / Math.abs(dz);
		double nextX = firstBoundaryTime(start.x, currentX, stepX, dx);
		double nextZ = firstBoundaryTime(start.z, currentZ, stepZ, dz);
		while (currentX != targetX || currentZ != targetZ) {
			// The axis whose next grid line comes sooner advances. On a tie the walk moves
			// diagonally through the corner and skips both side cells. Tracing (0.5, 0.5) to (2.5,
			// 1.5) visits (0,0), (1,0), (1,1) and (2,1).
			if (nextX < nextZ) {
				currentX += stepX;
				nextX += deltaX;
			} else if (nextZ < nextX) {
				currentZ += stepZ;
				nextZ += deltaZ;
			} else {
				currentX += stepX;
				currentZ += stepZ;
				nextX += deltaX;
				nextZ += deltaZ;
			}
			result.add(new BlockPos(currentX, y, currentZ));
		}
		return List.copyOf(result);
	}

	private static double firstBoundaryTime(double start, int cell, int step, double delta) {
		if (step == 0) return Double.POSITIVE_INFINITY;
		// The next grid line lies above the cell when moving in the positive direction, and at the
		// cell's own edge otherwise. Dividing by the signed delta keeps the time positive: start
		// 3.25, cell 3 and dx -2 give 0.125.
		double boundary = step > 0 ? (double) cell + 1.0D : (double) cell;
		return (boundary - start) / delta;
	}

	private static boolean finite(Vec3 position) {
		return Double.isFinite(position.x) && Double.isFinite(position.y)
			&& Double.isFinite(position.z);
	}

	private static UUID throwerId(ItemEntity item) {
		// The thrower is read through the ItemEntityAccessor mixin; with no thrower reference the
		// item is treated as unowned.
		EntityReference<Entity> thrower = ((ItemEntityAccessor) item).braritec$getThrower();
		return thrower == null ? null : thrower.getUUID();
	}
}
