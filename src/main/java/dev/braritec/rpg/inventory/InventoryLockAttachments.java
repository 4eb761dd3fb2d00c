/*
 * Stores each player's slot-lock mask as a Fabric attachment and installs this class as the
 * backend of InventoryManagementRuntime. The attachment is saved with the player, carried over on
 * death and synced only to that player. initialize must run once at startup. It installs a backend
 * that sends lock reads and toggles here, storage checks to BeaconClaimService and transactions to
 * OfficialInventoryInvariant, and it registers a listener that creates the attachment when a
 * player joins.
 */
package dev.braritec.rpg.inventory;

import dev.braritec.rpg.official.OfficialInventoryInvariant;
import dev.braritec.rpg.territory.BeaconClaimService;

import java.util.Collection;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentSyncPredicate;
import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;

public final class InventoryLockAttachments {
	public static final AttachmentType<InventoryLockData> INVENTORY_LOCKS = AttachmentRegistry.create(
		Identifier.fromNamespaceAndPath("braritec_rpg", "inventory_locks"),
		builder -> builder.initializer(InventoryLockData::initial)
			.persistent(InventoryLockData.CODEC)
			.copyOnDeath()
			.syncWith(InventoryLockData.STREAM_CODEC, AttachmentSyncPredicate.targetOnly())
	);

	/**
	 * Guards initialize, so a repeat call neither reinstalls the backend nor registers the join
	 * listener twice.
	 */
	private static boolean initialized;

	private InventoryLockAttachments() {
	}

	public static void initialize() {
		if (initialized) {
			return;
		}
		initialized = true;
		InventoryManagementRuntime.install(new InventoryManagementRuntime.Backend() {
			@Override
			public InventoryLockData locks(Player player) {
				return get(player);
			}

			@Override
			public InventoryLockData toggle(ServerPlayer player, int slot) {
				return InventoryLockAttachments.toggle(player, slot);
			}

			@Override
			public boolean storage(ServerPlayer player, BlockPos position) {
				return BeaconClaimService.allowsStorageAutomation(player, position);
			}

			@Override
			public boolean transaction(
				ServerPlayer player, String action,
				Collection<? extends Container> containers, Runnable mutation
			) {
				return OfficialInventoryInvariant.run(player, action, containers, mutation);
			}
		});
		// Creating the attachment on join means the player has a value to save and sync before any
		// lock is ever toggled.
		ServerPlayerEvents.JOIN.register(player -> target(player).getAttachedOrCreate(INVENTORY_LOCKS));
	}

	public static InventoryLockData get(Player player) {
		// Reads without creating: a player with no attachment gets the all-unlocked default, and
		// nothing is attached.
		return target(player).getAttachedOrElse(INVENTORY_LOCKS, InventoryLockData.initial());
	}

	public static InventoryLockData toggle(ServerPlayer player, int slot) {
		// InventoryLockData is immutable, so the toggled copy must be stored back with setAttached
		// for the change to persist and sync.
		var current = target(player).getAttachedOrCreate(INVENTORY_LOCKS);
		var updated = current.toggle(slot);
		target(player).setAttached(INVENTORY_LOCKS, updated);
		return updated;
	}

	private static AttachmentTarget target(Player player) {
		return (AttachmentTarget) player;
	}
}
