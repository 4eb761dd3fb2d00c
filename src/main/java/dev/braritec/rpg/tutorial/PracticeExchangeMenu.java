/*
 * Runs a scripted trade exercise in a three-row chest menu whose display is rebuilt from the
 * accepted and changed flags. The clicks must come in this order: confirm, change the offer, wait
 * out the review delay, then confirm again. Only then are the two emeralds in the owner's first
 * inventory slot swapped for two bread, the callback run and the menu closed.
 */
package dev.braritec.rpg.tutorial;

import dev.braritec.rpg.industry.ui.FunctionMenus;
import dev.braritec.rpg.permissions.MechanicalRules;
import dev.braritec.rpg.permissions.PermissionFeedback;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

/// Practice trade menu. The container only displays the offer; confirming a
/// changed offer after a short review delay swaps the owner's emeralds for bread.
public final class PracticeExchangeMenu extends ChestMenu {
	public static final String TITLE = "Intercambio · Práctica segura";

	private final ServerPlayer owner;
	private final SimpleContainer display;
	private final Runnable complete;
	/**
	 * A change resets accepted, changed only ever goes from false to true, and finished stays true
	 * after the swap.
	 */
	private boolean accepted;
	private boolean changed;
	private boolean finished;
	/**
	 * Holds the tick of the last change and is set at construction, so even the first confirm
	 * waits out the delay.
	 */
	private long edited;

	public PracticeExchangeMenu(int id, Inventory inventory, ServerPlayer owner, Runnable complete) {
		this(id, inventory, owner, complete, new SimpleContainer(27));
	}

	private PracticeExchangeMenu(int id, Inventory inventory, ServerPlayer owner,
			Runnable complete, SimpleContainer display) {
		super(FunctionMenus.forPlayer("practice_exchange", inventory.player), id, inventory, display, 3);
		this.owner = owner; this.complete = complete; this.display = display;
		edited = tick(); refresh();
	}

	private long tick() { return owner.level().getServer().getTickCount(); }

	private static ItemStack note(Item item, Component name, Component lore) {
		var stack = new ItemStack(item);
		stack.set(DataComponents.CUSTOM_NAME, name);
		stack.set(DataComponents.LORE, new ItemLore(List.of(lore)));
		return stack;
	}

	private void refresh() {
		display.clearContent();
		display.setItem(0, new ItemStack(Items.EMERALD, 2));
		// Slot 8 shows one bread until the offer is changed and two after; slots 18, 22 and 26 are
		// the confirm, change and cancel buttons.
		display.setItem(8, new ItemStack(Items.BREAD, changed ? 2 : 1));
		display.setItem(18, note(Items.DYE.pick(DyeColor.LIME),
				accepted ? AcademyText.text("exchange_confirmed") : AcademyText.text("exchange_confirm"),
				AcademyText.text("exchange_commit_help")));
		display.setItem(22, note(Items.PAPER, AcademyText.text("exchange_change"),
				AcademyText.text("exchange_changed_help")));
		display.setItem(26, note(Items.BARRIER, AcademyText.text("exchange_cancel"),
				AcademyText.text("exchange_cancel_help")));
		broadcastFullState();
	}

	@Override
	public boolean stillValid(Player player) {
		// Validity is the negation of the TRADE_RANGE match, built from whether the owner is the
		// clicker, the trade is unfinished, the owner is in the intercambio scene and alive, and
		// the owner's squared distance to the slot centre.
		return !MechanicalRules.TRADE_RANGE.matches(new MechanicalRules.Exchange(
				player == owner && !finished && AcademyPractice.scene(owner, "intercambio") &&
						owner.isAlive(), true,
				owner.distanceToSqr(TutorialWorld.center(TutorialService.slot(owner)) + 0.5, 65, .5), true));
	}

	/**
	 * Shift-clicking never moves any items.
	 */
	@Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }

	@Override
	public void clicked(int slot, int button, ContainerInput clickType, Player player) {
		if (!stillValid(player) || clickType != ContainerInput.PICKUP) {
			// Rejected clicks resend the full state so the client display matches the server
			// again.
			broadcastFullState();
			return;
		}
		if (slot == 26) {
			owner.closeContainer();
			return;
		}
		if (slot == 22) {
			// A change is allowed only once, and only after a first confirmation.
			if (!accepted || changed) {
				PermissionFeedback.show(owner, AcademyText.plain(owner, "exchange_first"));
				return;
			}
			changed = true;
			accepted = false;
			edited = tick();
			PermissionFeedback.show(owner, AcademyText.plain(owner, "exchange_changed_help"));
			refresh();
			return;
		}
		if (slot != 18) return;
		// Require a one-second review after the last change before confirming
		if (tick() - edited < 20L) {
			PermissionFeedback.show(owner, AcademyText.plain(owner, "exchange_review"));
			return;
		}
		accepted = true;
		refresh();
		// For example, after a change at tick 100, a confirm at tick 110 is sent back for review,
		// while one at tick 120 or later reaches the commit check.
		if (!changed) {
			PermissionFeedback.show(owner, AcademyText.plain(owner, "exchange_try_change"));
			return;
		}
		if (!MechanicalRules.TRADE_COMMIT.matches(new MechanicalRules.Confirmation(
				true, accepted, true, true, tick() - edited))) return;
		// The swap needs exactly two emeralds in slot 0; any other stack leaves the trade open.
		if (owner.getInventory().getItem(0).is(Items.EMERALD) &&
				owner.getInventory().getItem(0).getCount() == 2) {
			owner.getInventory().setItem(0, new ItemStack(Items.BREAD, 2));
			// finished is set before the callback and the close, so any later click fails
			// stillValid.
			finished = true;
			complete.run();
			owner.closeContainer();
			PermissionFeedback.show(owner, AcademyText.plain(owner, "exchange_complete"));
		} else PermissionFeedback.show(owner, AcademyText.plain(owner, "exchange_repeat"));
	}
}
