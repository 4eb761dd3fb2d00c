/*
 * Shows a three-row chest menu to one player at a ritual station, with a book in slot 9 whose
 * custom data is a RitualService snapshot, rebuilt at most every 10 game ticks while changes are
 * broadcast. Clicks on fixed slots close the menu and then join, start or leave through
 * RitualService. The menu stays open only while the owner and station still pass
 * RitualService.valid.
 */
package dev.braritec.rpg.industry.ritual;

import dev.braritec.rpg.industry.ui.FunctionMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

public final class RitualMenu extends ChestMenu {
	private final ServerPlayer owner;
	private final RitualStation station;
	private final BlockPos clicked;
	private final RitualConfig quote;
	private long nextRefresh;

	private RitualMenu(final int id, final Inventory inventory, final ServerPlayer p, final RitualStation at,
			final BlockPos hit, final RitualConfig c) {
		super(FunctionMenus.forPlayer("confluence_ritual", p), id, inventory, new SimpleContainer(27), 3);
		owner = p;
		station = at;
		clicked = hit.immutable();
		quote = c;
		refresh();
	}

	public static void open(final ServerPlayer p, final RitualStation s, final BlockPos hit, final RitualConfig c) {
		// Nothing opens if the station check fails at the time of the request.
		if (RitualService.valid(p, s, hit, c)) {
			p.openMenu(new SimpleMenuProvider((id, inv, who) -> new RitualMenu(id, inv, p, s, hit, c),
					RitualService.text("title")));
		}
	}

	private void refresh() {
		final ItemStack item = new ItemStack(Items.BOOK);
		item.set(DataComponents.CUSTOM_DATA, CustomData.of(RitualService.snapshot(owner, station, quote)));
		getContainer().setItem(9, item);
		nextRefresh = owner.level().getGameTime() + 10L;
	}

	@Override
	public void broadcastChanges() {
		// Example: after a refresh at tick 100, the book is rebuilt on the first broadcast at tick
		// 110 or later.
		if (owner != null && owner.level().getGameTime() >= nextRefresh) {
			refresh();
		}
		super.broadcastChanges();
	}

	@Override
	public boolean stillValid(final Player p) {
		return p == owner && RitualService.valid(owner, station, clicked, quote);
	}

	@Override
	public void clicked(final int slot, final int button, final ContainerInput type, final Player p) {
		// Anything but a plain left pickup, or a stale menu, resends the full state so the client
		// drops its predicted change.
		if (!stillValid(p) || button != 0 || type != ContainerInput.PICKUP) {
			broadcastFullState();
			return;
		}
		if (slot != 18 && slot != 19 && slot != 21 && slot != 26) {
			return;
		}
		// The menu closes before the action runs; slot 26 only closes it.
		owner.closeContainer();
		if (slot == 18) {
			RitualService.join(owner, station, clicked, quote);
		} else if (slot == 19) {
			RitualService.start(owner, station, quote);
		} else if (slot == 21) {
			RitualService.leave(owner);
		}
	}

	@Override
	public ItemStack quickMoveStack(final Player p, final int slot) {
		// Shift-clicking never moves items.
		return ItemStack.EMPTY;
	}
}
