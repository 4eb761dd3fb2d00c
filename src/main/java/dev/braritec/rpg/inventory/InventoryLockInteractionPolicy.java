/*
 * Decides which inventory clicks the slot locks refuse, and marks, per thread, the one slot that a
 * plain left click may change. A plain left pickup always passes blocksClick. runMenuClick records
 * the clicked container and slot while the click runs, so allowsManualSlotMutation can match
 * exactly that slot.
 */
package dev.braritec.rpg.inventory;

import net.minecraft.world.inventory.ContainerInput;

public final class InventoryLockInteractionPolicy {
	private record ManualSlot(Object container, int containerSlot) {
	}

	private static final ThreadLocal<ManualSlot> MANUAL_SLOT = new ThreadLocal<>();

	private InventoryLockInteractionPolicy() {
	}

	public static boolean isManualLeftClick(ContainerInput input, int mouseButton) {
		return input == ContainerInput.PICKUP && mouseButton == 0;
	}

	public static boolean blocksClick(
		InventoryLockData locks, int targetPlayerSlot, int mouseButton, ContainerInput input
	) {
		boolean targetLocked = InventoryLockData.validSlot(targetPlayerSlot) && locks.isLocked(targetPlayerSlot);
		// For SWAP the button number is read as a player slot index, so a locked source slot also
		// blocks the click; values outside 0 to 35 never block.
		boolean swapSourceLocked = input == ContainerInput.SWAP
			&& InventoryLockData.validSlot(mouseButton)
			&& locks.isLocked(mouseButton);
		return (targetLocked || swapSourceLocked) && !isManualLeftClick(input, mouseButton);
	}

	public static void runMenuClick(
		ContainerInput input, int mouseButton, Object container, int containerSlot,
		Runnable click
	) {
		if (!isManualLeftClick(input, mouseButton) || container == null
			|| !InventoryLockData.validSlot(containerSlot)) {
			click.run();
			return;
		}
		// The previous value is saved and restored, so a nested click leaves the outer click's
		// marked slot in place.
		ManualSlot previous = MANUAL_SLOT.get();
		MANUAL_SLOT.set(new ManualSlot(container, containerSlot));
		try {
			click.run();
		} finally {
			if (previous == null) {
				MANUAL_SLOT.remove();
			} else {
				MANUAL_SLOT.set(previous);
			}
		}
	}

	public static boolean allowsManualSlotMutation(Object container, int containerSlot) {
		ManualSlot manualSlot = MANUAL_SLOT.get();
		return manualSlot != null
			&& manualSlot.container == container
			&& manualSlot.containerSlot == containerSlot;
	}
}
