/*
 * Presents a ballista as a three-row chest. Slots 0 to 8 are the block's own ammunition slots, 9
 * to 26 are locked buttons backed by a private container, and slot 9 holds a paper whose custom
 * data is the status snapshot plus the last message. clicked handles every click without reaching
 * the vanilla logic: button slots run a named action through BallistaRuntime, and item clicks
 * become BallistaForms.transferSlot calls. The status item is rebuilt on every fifth
 * broadcastChanges and after each click.
 */
package dev.braritec.rpg.industry.siege;

import dev.braritec.rpg.industry.electric.ElectricBlockEntity;
import dev.braritec.rpg.industry.ui.FunctionMenus;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

/** Chest menu: slots 0-8 hold ammunition, slots 9-26 are operator controls. */
public final class BallistaMenu extends ChestMenu {
	private final ElectricBlockEntity be;
	private final ServerPlayer actor;
	private long revision;
	private int ticks;
	private String message = "";

	public BallistaMenu(int id, Inventory inv, ElectricBlockEntity be) {
		super(FunctionMenus.forPlayer("mooring_ballista", inv.player), id, inv, new SimpleContainer(27), 3);
		this.be = be; actor = (ServerPlayer) inv.player;
		for (int i = 0; i < 27; i++) { int n = i;
			Slot slot = i < 9 ? new Slot(be, i, 0, 0) {
				@Override public boolean mayPlace(ItemStack stack) {
					return be.canPlaceItem(n, stack); } }
				: new Slot(getContainer(), i, 0, 0) {
					@Override public boolean mayPlace(ItemStack s) { return false; }
					@Override public boolean mayPickup(Player p) { return false; } };
			// Replaces the slot ChestMenu built at the same position and keeps its index, so the
			// player inventory slots from 27 onward stay as created.
			slot.index = i; slots.set(i, slot); }
		refresh(); }

	public ElectricBlockEntity block() { return be; }

	private void refresh() {
		CompoundTag d = BallistaForms.snapshot(actor, be);
		// revision is kept from the latest snapshot, so each action carries the revision of the
		// state last sent to the player.
		revision = d.getLongOr("revision", 0L); d.putString("message", message);
		ItemStack descriptor = new ItemStack(Items.PAPER);
		descriptor.set(DataComponents.CUSTOM_DATA, CustomData.of(d));
		getContainer().setItem(9, descriptor); }

	@Override public boolean stillValid(Player p) { return p == actor && BallistaAuthority.view(actor, be); }
	@Override public void broadcastChanges() { if (++ticks % 5 == 0) refresh(); super.broadcastChanges(); }

	@Override public void clicked(int index, int button, ContainerInput input, Player p) {
		if (!stillValid(p)) return;
		// While the block is mid-transfer every click is ignored and the full state is resent.
		if (be.transferring()) { broadcastFullState(); return; }
		if (index >= 9 && index < 27) {
			if (input != ContainerInput.PICKUP || button != 0) return;
			String action = switch (index) { case 10 -> "left"; case 11 -> "right"; case 12 -> "up";
				case 13 -> "down"; case 18 -> "wind"; case 19 -> "fire"; case 20 -> "drive";
				case 21 -> "unwind"; case 14 -> "rotate"; default -> ""; };
			if (index == 26) { actor.closeContainer(); return; }
			if (!action.isEmpty()) message = BallistaRuntime.apply(actor, be, action, revision);
			refresh(); broadcastFullState(); return; }
		if (((index >= 0 && index < 9) || (index >= 27 && index < slots.size()))
			&& (input == ContainerInput.PICKUP || input == ContainerInput.QUICK_MOVE)
			&& (button == 0 || button == 1)) {
			// For player inventory slots, the menu index is mapped to the inventory slot through
			// getContainerSlot. A right-click pickup moves a single item, while a left-click or
			// shift-click moves the whole stack.
			message = BallistaForms.transferSlot(actor, be, index < 9 ? index
				: slots.get(index).getContainerSlot(), index < 9,
				input == ContainerInput.PICKUP && button == 1);
			refresh(); broadcastFullState(); return; }
		message = "slot_help"; refresh(); broadcastFullState(); }

	@Override public ItemStack quickMoveStack(Player p, int i) { return ItemStack.EMPTY; }
}
