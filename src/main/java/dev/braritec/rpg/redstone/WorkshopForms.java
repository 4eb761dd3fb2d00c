/*
 * Builds a server-side action menu for one workshop machine with refresh, insert-held-stack and
 * collect-stored-stack actions. When the menu opens, it saves copies of the machine's slot 0, the
 * held item and the selected slot. Each action first rechecks validity and compares those copies
 * with the live state, reopening with a "changed" notice on any mismatch. Otherwise it moves the
 * items through a temporary WorkshopMachineMenu's quickMoveStack and reopens the menu to show the
 * new state.
 */
package dev.braritec.rpg.redstone;

import dev.braritec.rpg.industry.living.ContextActionMenu;
import dev.braritec.rpg.industry.living.LivingTools;

import java.util.ArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class WorkshopForms {
	private WorkshopForms() {}

	private static MutableComponent text(String key, Object... args) {
		return Component.translatable("progress.braritec_rpg.workshop." + key, args);
	}

	/**
	 * The identity check on the block entity rejects a machine that was broken and replaced at the
	 * same position. The final check applies the rule installed through
	 * WorkshopMachineAccess.install.
	 */
	private static boolean valid(ServerPlayer p, WorkshopMachineBlockEntity machine) {
		return !p.hasDisconnected() && p.isAlive() && !p.isSpectator()
				&& p.level() == machine.getLevel() && p.level().hasChunkAt(machine.getBlockPos())
				&& p.level().getBlockEntity(machine.getBlockPos()) == machine
				&& machine.stillValid(p) && WorkshopMachineAccess.allows(p.level(), machine.getBlockPos(), p.getUUID());
	}

	public static void open(ServerPlayer p, WorkshopMachineBlockEntity machine) {
		if (!valid(p, machine)) {
			p.sendOverlayMessage(Component.translatable("workshop.braritec_rpg.denied"));
			return;
		}
		// These copies are saved for comparison when an action runs later. Without copying, they
		// would be the live stacks and would always match.
		ItemStack stored = machine.getItem(0).copy();
		ItemStack held = p.getMainHandItem().copy();
		int selected = p.getInventory().getSelectedSlot();
		MutableComponent description = WorkshopPresentation.detail(machine.status()).copy()
				.append("\n\n")
				.append(stored.isEmpty() ? text("empty_cell")
						: text("stored", stored.getCount(), stored.getHoverName()));
		ArrayList<ContextActionMenu.Action> actions = new ArrayList<>();
		actions.add(new ContextActionMenu.Action(Items.COMPASS, text("refresh"), description,
				() -> open(p, machine)));

		// Example: maximum stack 64 with 60 stored leaves free = 4, so holding 16 quotes min(16,
		// min(4, 64)) = 4. The quote is only shown to the player; quickMoveStack decides the
		// amount actually moved.
		int free = machine.getMaxStackSize() - stored.getCount();
		if (!held.isEmpty() && LivingTools.inventoryAccess(p, selected)
				&& machine.canPlaceItem(0, held) && (stored.isEmpty() || ItemStack.isSameItemSameComponents(stored, held))
				&& free > 0) {
			int count = Math.min(held.getCount(), Math.min(free, held.getMaxStackSize()));
			actions.add(new ContextActionMenu.Action(Items.HOPPER, text("insert"),
					text("insert_quote", count, held.getHoverName()).append("\n").append(description), () -> {
						if (!valid(p, machine)) return;
						if (selected != p.getInventory().getSelectedSlot() || !LivingTools.inventoryAccess(p, selected)
								|| !ItemStack.matches(held, p.getMainHandItem()) || !ItemStack.matches(stored, machine.getItem(0))) {
							changed(p, machine);
							return;
						}
						// The temporary menu is never opened for the player; it only supplies its
						// quick-move rules. The search starts at 1 to find the menu slot backed by
						// the selected inventory slot.
						WorkshopMachineMenu menu = new WorkshopMachineMenu(0, p.getInventory(), machine);
						int source = -1;
						for (int i = 1; i < menu.slots.size(); i++)
							if (menu.getSlot(i).container == p.getInventory()
									&& menu.getSlot(i).getContainerSlot() == selected) {
								source = i;
								break;
							}
						// An empty result from quickMoveStack means nothing moved, including when
						// no matching slot was found.
						if (source < 0 || menu.quickMoveStack(p, source).isEmpty())
							p.sendOverlayMessage(text("transfer_failed"));
						// The temporary menu does not sync anything itself, so the player's
						// inventory menu pushes the changes to the client.
						p.inventoryMenu.broadcastChanges();
						open(p, machine);
					}));
		}
		if (!stored.isEmpty()) actions.add(new ContextActionMenu.Action(Items.CHEST,
				text("collect"), text("collect_quote", stored.getCount(), stored.getHoverName())
				.append("\n").append(description), () -> {
					if (!valid(p, machine)) return;
					if (!ItemStack.matches(stored, machine.getItem(0))) {
						changed(p, machine);
						return;
					}
					WorkshopMachineMenu menu = new WorkshopMachineMenu(0, p.getInventory(), machine);
					// Quick-moving slot 0 sends the stored stack into the player's inventory. An
					// empty result means nothing fit.
					if (menu.quickMoveStack(p, 0).isEmpty())
						p.sendOverlayMessage(text("inventory_full"));
					p.inventoryMenu.broadcastChanges();
					open(p, machine);
				}));
		ContextActionMenu.open(p, machine.getBlockState().getBlock().getName(),
				actions, () -> valid(p, machine));
	}

	/**
	 * Reopening rebuilds the menu from fresh copies, so the next action compares against the
	 * current state.
	 */
	private static void changed(ServerPlayer p, WorkshopMachineBlockEntity machine) {
		p.sendOverlayMessage(text("changed"));
		open(p, machine);
	}
}
