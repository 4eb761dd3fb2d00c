/*
 * Territory checks for loose items. Pickup into a container reuses the entity-to-container rule
 * from InventoryTransferProtectionService. Ejection from a dispenser-like block must be allowed
 * across the territory boundary toward the block it faces.
 */
package dev.braritec.rpg.territory;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.dispenser.BlockSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.DispenserBlock;

/** Domain checks for spontaneous item pickup and unattended block ejection. */
public final class LooseItemProtectionService {
	private LooseItemProtectionService() {
	}

	public static boolean allowsPickup(Container destination, ItemEntity itemEntity) {
		return InventoryTransferProtectionService.allowsTransfer(itemEntity, destination);
	}

	public static boolean allowsEjection(BlockSource source) {
		// Unlike fluid dispensing, ejection is judged only by the boundary transfer, with no
		// TerritoryCompatibility check.
		Direction direction = source.state().getValue(DispenserBlock.FACING);
		return BeaconTerritoryBoundary.allowsTransfer(
			source.level(), source.pos(), ejectionDestination(source.pos(), direction));
	}

	static BlockPos ejectionDestination(BlockPos source, Direction direction) {
		return source.relative(direction);
	}
}
