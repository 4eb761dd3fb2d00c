/*
 * Runs an inventory-changing action against a snapshot of the given containers and keeps its
 * effects only when the per-item totals come out unchanged. If the action throws or the totals
 * differ, the snapshot is written back, the player gets a translatable rollback notice, and false
 * is returned. A total mismatch also records a duplication risk signal, but only when strict
 * security is on.
 */
package dev.braritec.rpg.official;

import java.util.Collection;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;

import org.slf4j.LoggerFactory;

public final class OfficialInventoryInvariant {
	private OfficialInventoryInvariant() {}

	public static boolean run(ServerPlayer player, String action, Collection<? extends Container> containers, Runnable transaction) {
		OfficialInventorySnapshot snapshot = OfficialInventorySnapshot.capture(containers);
		try {
			transaction.run();
			// A transaction that only moves stacks between the guarded containers passes here; one
			// that creates or destroys items falls through to the rollback below.
			if (snapshot.matchesCurrent()) return true;
		} catch (RuntimeException failure) {
			snapshot.restore();
			LoggerFactory.getLogger("ForestInventory").warn("Inventory transaction rolled back: {}", action, failure);
			player.sendSystemMessage(Component.translatable("security.braritec_rpg.inventory_rollback"), true);
			return false;
		}
		snapshot.restore();
		if (OfficialSecurityService.isStrictEnabled()) OfficialSecurityService.recordRisk(
			player,
			OfficialRiskEngine.Signal.DUPLICATION_INVARIANT,
			Map.of("action", action, "containers", snapshot.containerCount(), "rollback", true)
		);
		player.sendSystemMessage(Component.translatable("security.braritec_rpg.inventory_rollback"), true);
		return false;
	}
}
