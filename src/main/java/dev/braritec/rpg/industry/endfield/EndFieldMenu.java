/*
 * Shows an expedition console as a four-row chest of marked icon items, for one player at one
 * anchor position. refresh wipes every icon and rebuilds it from the player's record and the site
 * at the anchor. clicked maps the slot and mouse button to service calls and rebuilds afterwards.
 * broadcastChanges also rebuilds about once a second, so the text follows changes made elsewhere.
 * Icons are never handed out: clicks never reach the default chest handling, and shift-moving
 * returns nothing.
 */
package dev.braritec.rpg.industry.endfield;

import dev.braritec.rpg.endgame.ecos.EcosJournal;
import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.ui.FunctionMenus;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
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
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

/** Expedition console bound to one player and one anchor position. */
public final class EndFieldMenu extends ChestMenu {
	private final ServerPlayer owner;
	private final BlockPos anchor;
	/**
	 * Game time before which broadcastChanges skips the periodic refresh. It starts at 0, so the
	 * first call always refreshes.
	 */
	private long next;

	public EndFieldMenu(int id, Inventory inv, ServerPlayer player, BlockPos anchorPos) {
		// The title is built from inv.player, while all content and access checks use the player
		// argument.
		super(FunctionMenus.forPlayer("end_field", inv.player), id, inv, new SimpleContainer(36), 4);
		this.owner = player;
		this.anchor = anchorPos.immutable();
		refresh();
	}

	public static boolean isIcon(ItemStack stack) {
		// Recognises console icons by the boolean marker that icon writes into their custom data.
		return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag()
				.getBooleanOr("forest_end_field_control", false);
	}

	private static Component t(String key, Object... args) {
		return EndFieldService.text(key, args);
	}

	private void icon(int slot, Item item, Component name, Component... help) {
		ItemStack stack = new ItemStack(item);
		stack.set(DataComponents.CUSTOM_NAME, name.copy().withStyle(v -> v.withItalic(false)));
		// This is the marker that isIcon reads.
		CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putBoolean("forest_end_field_control", true));
		ArrayList<Component> lines = new ArrayList<>();
		for (Component source : help)
			for (String line : LibraryDocuments.plain(owner, source).split("\n")) {
				String rest = line;
				while (rest.length() > 34) {
					// Breaks at the last space at or before index 34. When that space is before
					// index 12, or there is none, it cuts hard at 34. For example, a long line
					// whose last suitable space is at 30 gives 30 characters, and the rest
					// continues without leading spaces.
					int cut = rest.lastIndexOf(' ', 34);
					if (cut < 12)
						cut = 34;
					lines.add(Component.literal(rest.substring(0, cut)).withStyle(v -> v.withItalic(false)));
					rest = rest.substring(cut).stripLeading();
				}
				lines.add(Component.literal(rest).withStyle(v -> v.withItalic(false)));
			}
		stack.set(DataComponents.LORE, new ItemLore(lines));
		getContainer().setItem(slot, stack);
	}

	private void refresh() {
		// Clearing first removes icons for sites or answers that no longer apply.
		getContainer().clearContent();
		EndFieldState.Record record = EndFieldService.record(owner);
		EndFieldState.Site site = EndFieldService.site(owner, anchor);
		icon(0, Items.SPYGLASS, t("observe"), t("controls"));
		// The progress line counts the set bits in each bitmask.
		icon(4, Items.MAP, t("title"), t("progress", Integer.bitCount(record.plants()),
				Integer.bitCount(record.regions()), Integer.bitCount(record.studies())),
				EndFieldService.next(owner));
		icon(8, Items.COMPASS, t("route"), EndFieldService.destination(owner), t("route_help"));
		// Known sites fill slots from 10 in record order; clicked maps a slot back to the same
		// list index.
		for (int i = 0; i < record.sites().size(); i++) {
			EndFieldState.Site entry = record.sites().get(i);
			// A site shows as a map once clues equals 3, and as paper otherwise.
			icon(10 + i, entry.clues() == 3 ? Items.MAP : Items.PAPER, t("kind." + entry.kind()),
					t("entry", t("kind." + entry.kind()), EndFieldService.location(entry.at()),
							Integer.bitCount(entry.clues())),
					t("select"));
		}
		// Kinds 0 and 1 get a role icon at 18 and three answer books at 20, 22 and 24. Any other
		// kind, or no site, shows a single item at 18.
		if (site != null && site.kind() < 2) {
			icon(18, site.kind() == 0 ? Items.CHORUS_FLOWER : Items.AMETHYST_SHARD, t("role." + site.kind()),
					t(site.kind() == 0 ? "garden_evidence" : "resonance_help"));
			for (int i = 0; i < 3; i++)
				icon(20 + i * 2, Items.BOOK, t("answer." + site.kind() + "." + i),
						t(site.kind() == 0 ? "garden_evidence" : "resonance_help"));
		} else {
			icon(18, Items.END_ROD, t(site != null && site.kind() == 2 ? "role.2" : "city_archive"),
					t(site != null && site.kind() == 2 ? "route_help" : "features"));
		}
		icon(27, Items.WRITABLE_BOOK, t("export"), t("export_help"));
		icon(29, Items.SHEARS, t("garden"), t("garden_help"));
		icon(31, Items.AMETHYST_SHARD, t("listen"), t("resonance_help"));
		icon(33, Items.COMPASS, t("bearing_button"), t("route_help"));
		icon(34, Items.CHORUS_FLOWER, t("ecos_journal"), t("ecos_journal_help"));
		icon(35, Items.BARRIER, Component.translatable("gui.done"));
	}

	@Override
	public void clicked(int slot, int button, ContainerInput input, Player player) {
		if (!stillValid(player))
			return;
		// Only plain left or right pickup clicks act; the right button is used only to forget a
		// site.
		if (input == ContainerInput.PICKUP && (button == 0 || button == 1)) {
			EndFieldState.Record record = EndFieldService.record(owner);
			if (slot >= 10 && slot < 10 + record.sites().size()) {
				String id = record.sites().get(slot - 10).id();
				if (button == 0)
					EndFieldService.select(owner, id);
				else
					EndFieldService.forget(owner, id);
			} else if (button == 0)
				switch (slot) {
					case 0 -> EndFieldService.observe(owner, anchor);
					case 27 -> EndFieldService.export(owner);
					case 29 -> owner.sendSystemMessage(t("garden_help"));
					case 31 -> EndFieldService.listen(owner, anchor);
					case 33 -> EndFieldService.bearing(owner, anchor);
					// Slots 20, 22 and 24 map to answer indices 0, 1 and 2.
					case 20, 22, 24 -> EndFieldService.interpret(owner, anchor, (slot - 20) / 2);
					case 34 -> EcosJournal.open(owner);
					case 35 -> owner.closeContainer();
					default -> {
					}
				}
		}
		// Rebuilds only while this menu is still open for the owner. This skips the rebuild after
		// the menu was closed or another one was opened, such as the journal.
		if (owner.containerMenu == this) {
			refresh();
			broadcastFullState();
		}
	}

	@Override
	public boolean stillValid(Player player) {
		// Only the bound player may use the menu, and only while the service still grants access
		// at the anchor.
		return player == owner && EndFieldService.access(owner, anchor);
	}

	@Override
	public ItemStack quickMoveStack(Player player, int slot) {
		return ItemStack.EMPTY;
	}

	@Override
	public void broadcastChanges() {
		// Limits the rebuild to once every 20 game ticks.
		if (owner != null && owner.level().getGameTime() >= next) {
			next = owner.level().getGameTime() + 20L;
			refresh();
		}
		super.broadcastChanges();
	}
}
