/*
 * Shows a 27-slot chest screen as a button panel for one decorated pot. Its container holds only
 * display icons, rebuilt on every refresh from the pot's decorations and the owner's collection
 * progress in PotteryState. Left clicks on fixed slots call PotteryService actions: slots 10–14
 * and 19 apply finishes, 21 rotates, 23 mirrors and 26 closes. Every click, even an ignored one,
 * ends in a rebuild and a full state resend, so no icon the client moved stays displaced.
 */
package dev.braritec.rpg.industry.archaeology;

import dev.braritec.rpg.industry.ui.FunctionMenus;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.block.entity.DecoratedPotBlockEntity;

public final class PotteryMenu extends ChestMenu {
	/**
	 * Supplies the UUID used for progress and is the only player stillValid accepts.
	 */
	private final ServerPlayer owner;
	private final DecoratedPotBlockEntity pot;

	public PotteryMenu(int id, Inventory inv, ServerPlayer p, DecoratedPotBlockEntity pot) {
		// The container is a fresh SimpleContainer with 3 rows of 9 slots, so it never holds the
		// pot's or the player's real items.
		super(FunctionMenus.forPlayer("pottery", inv.player), id, inv, new SimpleContainer(27), 3);
		this.owner = p;
		this.pot = pot;
		refresh();
	}

	/**
	 * Overwrites the slot with a new stack of the given item, with its name and the lore lines
	 * after it.
	 */
	private void icon(int slot, Item item, Component name, Component... lore) {
		ItemStack s = new ItemStack(item);
		s.set(DataComponents.CUSTOM_NAME, name);
		s.set(DataComponents.LORE, new ItemLore(List.of(lore)));
		getContainer().setItem(slot, s);
	}

	/**
	 * Clearing first leaves every slot not set below (1, 6, 7, 9, 15–18, 20, 22, 24) empty.
	 */
	private void refresh() {
		getContainer().clearContent();
		PotteryState data = PotteryState.get(owner.level().getServer());
		icon(0, Items.BOOK, PotteryCatalog.identity(pot.getDecorations()), PotteryCatalog.text("reading_order"));
		List<ItemStack> faces = PotteryCatalog.faces(pot.getDecorations());
		// Slots 2–5 show the faces in front, right, back, left order, and blank sides appear as
		// brick with the blank verse.
		for (int i = 0; i < 4; i++) {
			icon(2 + i, faces.get(i).getItem(), PotteryCatalog.text("face." + i), PotteryCatalog.text(
					PotteryCatalog.motif(faces.get(i)) < 0 ? "verse.blank"
							: "verse." + PotteryCatalog.MOTIFS.get(PotteryCatalog.motif(faces.get(i)))));
		}
		icon(8, Items.BRUSH, PotteryCatalog.text("restoration"), PotteryCatalog.text("brush_help"));
		// Slots 10–14 stand for cultures 0–4, each shown with the sherd of its first motif. The
		// label uses finish c+1 because finish 0, plain clay, sits at slot 19, and the lore shows
		// the cost only once the culture is complete.
		for (int c = 0; c < 5; c++) {
			icon(10 + c, PotteryCatalog.item(PotteryCatalog.CULTURES.get(c).getFirst()),
					PotteryCatalog.text("collection", PotteryCatalog.text("culture." + c), data.count(owner.getUUID(), c),
							PotteryCatalog.CULTURES.get(c).size()),
					PotteryCatalog.text("finish." + (c + 1)), PotteryCatalog.text(data.complete(owner.getUUID(), c)
							? "finish_cost" : "locked"));
		}
		icon(19, Items.CLAY_BALL, PotteryCatalog.text("finish.0"), PotteryCatalog.text("clay_cost"));
		icon(21, Items.ARROW, PotteryCatalog.text("rotate"), PotteryCatalog.text("design_cost"));
		icon(23, Items.GLASS_PANE, PotteryCatalog.text("mirror"), PotteryCatalog.text("design_cost"));
		icon(25, Items.LECTERN, PotteryCatalog.text("gallery"), PotteryCatalog.text("gallery_help"));
		icon(26, Items.BARRIER, Component.translatable("gui.done"));
		broadcastChanges();
	}

	@Override
	public boolean stillValid(Player p) {
		// The screen closes if another player interacts, if the pot is removed or replaced at its
		// position, or if the owner is no longer allowed there, including moving more than 8
		// blocks away.
		return p == owner && !pot.isRemoved() && owner.level().getBlockEntity(pot.getBlockPos()) == pot
				&& PotteryService.allowed(owner, pot.getBlockPos());
	}

	@Override
	public ItemStack quickMoveStack(Player p, int i) {
		return ItemStack.EMPTY;
	}

	@Override
	public void clicked(int index, int button, ContainerInput input, Player p) {
		if (!stillValid(p)) {
			return;
		}
		if (input == ContainerInput.PICKUP && button == 0) {
			if (index == 26) {
				owner.closeContainer();
				return;
			} else if (index >= 10 && index <= 14) {
				// Slot 10 maps to finish 1, which needs culture 0 complete, and slot 14 maps to
				// finish 5.
				PotteryService.finish(owner, pot, index - 9);
			} else if (index == 19) {
				PotteryService.finish(owner, pot, 0);
			} else if (index == 21 || index == 23) {
				// Slot 23 mirrors the pot and slot 21 rotates it.
				PotteryService.arrange(owner, pot, index == 23);
			}
		}
		// Runs for every click, so the icons and the pot's current look are restored after any
		// interaction.
		refresh();
		broadcastFullState();
	}
}
