/*
 * Carries out the inventory actions a client asks for: sorting the player's main grid, sorting an
 * open chest or shulker box, depositing into matching nearby storage, and toggling a slot lock.
 * handle checks the player and the menu first. Each action then plans its result on copies or live
 * stacks and writes inside InventoryManagementRuntime.transaction, so a failure restores the
 * touched containers. After a write or a rollback, the menu's full state is broadcast to resync
 * the client, and an action-bar message reports the outcome.
 */
package dev.braritec.rpg.inventory;

import dev.braritec.rpg.enchanting.RunicBinding;
import dev.braritec.rpg.network.InventoryManagementRequestPayload;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;
import dev.braritec.rpg.storage.StorageChestBlockEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ShulkerBoxMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;

public final class InventoryManagementService {
	/**
	 * Search radius in blocks: positions come from a cube of this half-width and are then limited
	 * to a sphere.
	 */
	private static final int DEPOSIT_RADIUS = 6;
	/**
	 * Player inventory indices 9 to 35 are the main grid; the hotbar, 0 to 8, is left out of
	 * sorting.
	 */
	private static final int PLAYER_MAIN_START = 9;
	private static final int PLAYER_MAIN_END = 36;

	private InventoryManagementService() {
	}

	public static void handle(ServerPlayer player, InventoryManagementRequestPayload request) {
		AbstractContainerMenu menu = player.containerMenu;
		if (!player.isAlive() || player.isSpectator() || EconomyJournal.blocked(player)
			|| !InventoryManagementMenuPolicy.allows(menu)) {
			return;
		}
		// The request must name the menu that is open now, that menu must still be usable, and the
		// cursor must be empty; otherwise the request is dropped silently.
		if (request.menuId() != menu.containerId || !menu.stillValid(player)
			|| !menu.getCarried().isEmpty()) {
			return;
		}
		switch (request.action()) {
			case SORT_PLAYER -> sortPlayer(player, menu);
			case SORT_CONTAINER -> sortOpenContainer(player, menu);
			case DEPOSIT_MATCHING -> depositMatching(player, menu);
			case TOGGLE_LOCK -> toggleLock(player, request.playerSlot());
			default -> {
			}
		}
	}

	private static void sortPlayer(ServerPlayer player, AbstractContainerMenu menu) {
		Inventory inventory = player.getInventory();
		var locks = InventoryManagementRuntime.locks(player);
		List<ItemStack> stacks = new ArrayList<>(PLAYER_MAIN_END - PLAYER_MAIN_START);
		boolean[] locked = new boolean[PLAYER_MAIN_END - PLAYER_MAIN_START];
		for (int slot = PLAYER_MAIN_START; slot < PLAYER_MAIN_END; slot++) {
			stacks.add(inventory.getItem(slot).copy());
			// Lock flags use the real slot index but are stored at slot minus 9, so slot 9 maps to
			// entry 0.
			locked[slot - PLAYER_MAIN_START] = locks.isLocked(slot);
		}
		if (!InventoryStackSorter.sort(stacks, locked)) {
			return;
		}
		if (!InventoryManagementRuntime.transaction(player, "sort_player", List.of(inventory), () -> {
			for (int slot = PLAYER_MAIN_START; slot < PLAYER_MAIN_END; slot++) {
				inventory.setItem(slot, stacks.get(slot - PLAYER_MAIN_START));
			}
		})) {
			// On rollback the full state is still sent, so the client view matches the restored
			// inventory.
			menu.broadcastFullState();
			return;
		}
		inventory.setChanged();
		menu.broadcastFullState();
		status(player, "inventory.braritec_rpg.sorted_player");
	}

	private static void sortOpenContainer(ServerPlayer player, AbstractContainerMenu menu) {
		if (!(menu instanceof ChestMenu) && !(menu instanceof ShulkerBoxMenu)) {
			return;
		}
		Inventory playerInventory = player.getInventory();
		// Collects, in menu order, every real and active slot that the player's inventory does not
		// back; these form the container side.
		List<Slot> containerSlots = menu.slots.stream()
			.filter(slot -> slot.container != playerInventory
				&& slot.isActive()
				&& !slot.isFake())
			.toList();
		if (containerSlots.isEmpty()) {
			return;
		}
		List<ItemStack> stacks = containerSlots.stream().map(slot -> slot.getItem().copy())
			.collect(ArrayList<ItemStack>::new, ArrayList::add, ArrayList::addAll);
		if (!InventoryStackSorter.sort(stacks, new boolean[stacks.size()])) {
			return;
		}
		// Every slot is checked before any write, so one refusing slot aborts the sort with
		// nothing changed.
		for (int index = 0; index < containerSlots.size(); index++) {
			Slot slot = containerSlots.get(index);
			ItemStack replacement = stacks.get(index);
			if (!slot.mayPickup(player) || !slot.mayPlace(replacement)) {
				return;
			}
		}
		// Only the first slot's container is snapshotted and later marked changed, while all
		// collected slots are written in the same transaction.
		Container container = containerSlots.getFirst().container;
		if (!InventoryManagementRuntime.transaction(player, "sort_container", List.of(container), () -> {
			for (int index = 0; index < containerSlots.size(); index++) {
				containerSlots.get(index).set(stacks.get(index));
			}
		})) {
			menu.broadcastFullState();
			return;
		}
		containerSlots.getFirst().container.setChanged();
		menu.broadcastFullState();
		status(player, "inventory.braritec_rpg.sorted_container");
	}

	private static void toggleLock(ServerPlayer player, int slot) {
		if (!InventoryLockData.validSlot(slot)) {
			return;
		}
		var updated = InventoryManagementRuntime.toggle(player, slot);
		player.sendSystemMessage(Component.translatable(updated.isLocked(slot)
			? "inventory.braritec_rpg.slot_locked"
			: "inventory.braritec_rpg.slot_unlocked"), true);
	}

	private static void depositMatching(ServerPlayer player, AbstractContainerMenu menu) {
		List<StorageTarget> targets = nearbyStorage(player);
		if (targets.isEmpty()) {
			status(player, "inventory.braritec_rpg.no_matching_storage");
			return;
		}
		Inventory inventory = player.getInventory();
		var locks = InventoryManagementRuntime.locks(player);
		// A single-element array lets the transaction lambda add to the count, since a lambda
		// cannot assign a captured local.
		int[] movedHolder = {0};
		// The player inventory and every target are guarded together, so a rollback undoes both
		// sides of each move.
		List<Container> guarded = new ArrayList<>();
		guarded.add(inventory);
		targets.forEach(target -> guarded.add(target.container));
		if (!InventoryManagementRuntime.transaction(player, "deposit_matching", guarded, () -> {
			// All 36 slots, hotbar included, are considered; locked slots and slots that
			// RunicBinding.slot reports are skipped.
			for (int slot = 0; slot < InventoryLockData.SLOT_COUNT; slot++) {
				if (locks.isLocked(slot) || RunicBinding.slot(player, slot)) {
					continue;
				}
				// The live stack is used, so moveMatching shrinks the inventory's own stack; the
				// setItem below then puts ItemStack.EMPTY in any slot that was emptied.
				ItemStack source = inventory.getItem(slot);
				if (source.isEmpty()) {
					continue;
				}
				for (StorageTarget target : targets) {
					// Targets are visited nearest first, and the loop stops once the source stack
					// is used up.
					movedHolder[0] += moveMatching(source, target.container);
					if (source.isEmpty()) {
						break;
					}
				}
				inventory.setItem(slot, source.isEmpty() ? ItemStack.EMPTY : source);
			}
		})) {
			menu.broadcastFullState();
			return;
		}
		int moved = movedHolder[0];
		if (moved > 0) {
			inventory.setChanged();
			menu.broadcastFullState();
			player.sendSystemMessage(Component.translatable(
				"inventory.braritec_rpg.deposited", moved
			), true);
		} else {
			status(player, "inventory.braritec_rpg.no_matching_items");
		}
	}

	private static List<StorageTarget> nearbyStorage(ServerPlayer player) {
		BlockPos center = player.blockPosition();
		List<StorageTarget> targets = new ArrayList<>();
		for (BlockPos mutable : BlockPos.betweenClosed(
			center.offset(-DEPOSIT_RADIUS, -DEPOSIT_RADIUS, -DEPOSIT_RADIUS),
			center.offset(DEPOSIT_RADIUS, DEPOSIT_RADIUS, DEPOSIT_RADIUS)
		)) {
			// betweenClosed reuses one mutable position, so each one is made immutable before it
			// is kept.
			BlockPos position = mutable.immutable();
			// This cuts off the cube's corners: offset (3, 4, 0) gives a squared distance of 25
			// and is kept, while (6, 1, 0) gives 37 and is skipped.
			if (center.distSqr(position) > DEPOSIT_RADIUS * DEPOSIT_RADIUS
				|| !player.level().isLoaded(position)) {
				continue;
			}
			BlockEntity blockEntity = player.level().getBlockEntity(position);
			boolean normalStorage = blockEntity instanceof ChestBlockEntity
				|| blockEntity instanceof BarrelBlockEntity
				|| blockEntity instanceof ShulkerBoxBlockEntity;
			// Only chests, barrels, shulker boxes and StorageChestBlockEntity qualify, and only if
			// they are containers, are still valid for the player and pass the runtime's storage
			// check.
			if ((normalStorage || blockEntity instanceof StorageChestBlockEntity)
				&& blockEntity instanceof Container container
				&& container.stillValid(player)
				&& InventoryManagementRuntime.storage(player, position)) {
				targets.add(new StorageTarget(position, container, center.distSqr(position)));
			}
		}
		// Nearest first; equal distances fall back to Y, then X, then Z, so the order is stable.
		targets.sort(Comparator.comparingDouble(StorageTarget::distanceSquared)
			.thenComparingInt((StorageTarget target) -> target.pos.getY())
			.thenComparingInt(target -> target.pos.getX())
			.thenComparingInt(target -> target.pos.getZ()));
		return targets;
	}

	/**
	 * Moves as much of source as fits into a container that already holds the same item with the
	 * same components. It shrinks source in place and returns the count moved; a container with no
	 * matching stack gets nothing, even if it has empty slots.
	 */
	private static int moveMatching(ItemStack source, Container target) {
		boolean containsType = false;
		for (int slot = 0; slot < target.getContainerSize(); slot++) {
			if (ItemStack.isSameItemSameComponents(source, target.getItem(slot))) {
				containsType = true;
				break;
			}
		}
		if (!containsType) {
			return 0;
		}
		int before = source.getCount();
		// The first pass tops up existing matching stacks to the smaller of the item's and the
		// container's limit: moving 40 into a stack of 50 with limit 64 moves 14 and leaves 26.
		for (int slot = 0; slot < target.getContainerSize() && !source.isEmpty(); slot++) {
			ItemStack existing = target.getItem(slot);
			if (!ItemStack.isSameItemSameComponents(source, existing)
				|| !target.canPlaceItem(slot, source)) {
				continue;
			}
			int maximum = Math.min(
				existing.getMaxStackSize(), target.getMaxStackSize(existing)
			);
			int transfer = Math.min(source.getCount(), maximum - existing.getCount());
			if (transfer > 0) {
				existing.grow(transfer);
				source.shrink(transfer);
			}
		}
		// The second pass puts the rest into empty slots, up to one full stack per slot; with 26
		// left, one empty slot takes all 26.
		for (int slot = 0; slot < target.getContainerSize() && !source.isEmpty(); slot++) {
			if (!target.getItem(slot).isEmpty() || !target.canPlaceItem(slot, source)) {
				continue;
			}
			int transfer = Math.min(
				source.getCount(), Math.min(source.getMaxStackSize(), target.getMaxStackSize(source))
			);
			target.setItem(slot, source.copyWithCount(transfer));
			source.shrink(transfer);
		}
		int moved = before - source.getCount();
		if (moved > 0) {
			// Matching stacks were grown in place, so the container is marked changed whenever
			// anything moved.
			target.setChanged();
		}
		return moved;
	}

	private static void status(ServerPlayer player, String translationKey) {
		player.sendSystemMessage(Component.translatable(translationKey), true);
	}

	private record StorageTarget(BlockPos pos, Container container, double distanceSquared) {
	}
}
