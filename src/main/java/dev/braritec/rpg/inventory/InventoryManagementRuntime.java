/*
 * A static holder for the Backend that supplies lock data, storage permission and guarded mutation
 * to the inventory code. Until install is called, locks returns the empty lock set, and storage
 * and transaction return false, so transaction never runs its mutation. toggle has no such
 * fallback and needs a backend installed first.
 */
package dev.braritec.rpg.inventory;

import dev.braritec.rpg.official.OfficialInventorySnapshot;

import java.util.Collection;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;

import org.slf4j.LoggerFactory;

public final class InventoryManagementRuntime {
	public interface Backend {
		InventoryLockData locks(Player player);

		InventoryLockData toggle(ServerPlayer player, int slot);

		boolean storage(ServerPlayer player, BlockPos position);

		/**
		 * Snapshots the containers and runs the mutation. It reports success only if the mutation
		 * finishes without a RuntimeException and the snapshot's matchesCurrent check holds.
		 * Otherwise it restores the snapshot, sends the player an action-bar notice and returns
		 * false.
		 */
		default boolean transaction(
			ServerPlayer player, String action, Collection<? extends Container> containers,
			Runnable mutation
		) {
			OfficialInventorySnapshot before = OfficialInventorySnapshot.capture(containers);
			try {
				mutation.run();
				if (before.matchesCurrent()) {
					return true;
				}
			} catch (RuntimeException failure) {
				// Only thrown failures are logged; a failed matchesCurrent check rolls back with
				// just the player notice.
				LoggerFactory.getLogger("ForestInventory")
					.warn("Inventory transaction rolled back: {}", action, failure);
			}
			before.restore();
			player.sendSystemMessage(
				Component.translatable("security.braritec_rpg.inventory_rollback"), true
			);
			return false;
		}
	}

	private static Backend backend;

	public static void install(Backend next) {
		backend = Objects.requireNonNull(next);
	}

	public static InventoryLockData locks(Player player) {
		return backend == null ? InventoryLockData.initial() : backend.locks(player);
	}

	public static InventoryLockData toggle(ServerPlayer player, int slot) {
		return backend.toggle(player, slot);
	}

	public static boolean storage(ServerPlayer player, BlockPos position) {
		return backend != null && backend.storage(player, position);
	}

	public static boolean transaction(
		ServerPlayer player, String action, Collection<? extends Container> containers,
		Runnable mutation
	) {
		return backend != null && backend.transaction(player, action, containers, mutation);
	}

	private InventoryManagementRuntime() {
	}
}
