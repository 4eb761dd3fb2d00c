/*
 * Stops redstone signals from crossing territory borders. allowsSignal covers a signal emitted
 * from a source toward one side, and allowsWire covers wire-to-receiver delivery between two
 * positions. Both pass on non-server levels; on the server both rely on
 * BeaconTerritoryBoundary.allowsTransfer.
 */
package dev.braritec.rpg.territory;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.SignalGetter;

/** Domain gate for output-to-input redstone delivery. */
public final class RedstoneProtectionService {
	private RedstoneProtectionService() {
	}

	public static boolean allowsSignal(SignalGetter getter, BlockPos source, Direction direction) {
		if (!(getter instanceof ServerLevel level)) return true;
		// The signal may pass only if the source and the receiving block share a domain.
		return BeaconTerritoryBoundary.allowsTransfer(
			level, source, receiverPosition(source, direction));
	}

	public static boolean allowsWire(Level level, BlockPos source, BlockPos receiver) {
		return !(level instanceof ServerLevel serverLevel)
			|| BeaconTerritoryBoundary.allowsTransfer(serverLevel, source, receiver);
	}

	/**
	 * The receiver is the neighbour opposite the given direction: a source at (0,64,0) with NORTH
	 * gives a receiver at (0,64,1).
	 */
	static BlockPos receiverPosition(BlockPos source, Direction direction) {
		return source.relative(direction.getOpposite());
	}
}
