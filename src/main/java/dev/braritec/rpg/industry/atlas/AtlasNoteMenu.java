/*
 * Uses the anvil screen as a one-line editor for a journal point's name (field 0) or note (any
 * other field). The rename box edits value. The result slot only serves as a save button, which
 * writes to the atlas held with the matching token and reopens the notebook. All other
 * interactions are refused or resynced.
 */
package dev.braritec.rpg.industry.atlas;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class AtlasNoteMenu extends AnvilMenu {
	private final ServerPlayer owner; private final InteractionHand hand; private final String token, point; private final int field; private String value = "";

	/**
	 * A missing atlas or point leaves value empty. The paper in the input slot carries the current
	 * text so the rename box starts with it. ContainerLevelAccess.NULL ties the menu to no block,
	 * so validity rests on stillValid alone.
	 */
	public AtlasNoteMenu(int id, Inventory inventory, ServerPlayer player, InteractionHand hand, String token, String point, int field) {
		super(id, inventory, ContainerLevelAccess.NULL);
		owner = player; this.hand = hand; this.token = token; this.point = point; this.field = field;
		AtlasJournal.Point existing = AtlasJournal.read(AtlasExpedition.held(player, hand, token)).point(point);
		if (existing != null) value = field == 0 ? existing.name() : existing.note();
		ItemStack source = new ItemStack(Items.PAPER); source.set(DataComponents.CUSTOM_NAME, Component.literal(value)); inputSlots.setItem(0, source);
		createResult();
	}

	@Override public void createResult() {
		// Skips the work while resultSlots is null. Otherwise it always shows the same named book,
		// whatever the input.
		if (resultSlots != null) { ItemStack save = new ItemStack(Items.BOOK); save.set(DataComponents.CUSTOM_NAME, AtlasExpedition.text("save")); resultSlots.setItem(0, save); }
	}

	@Override public boolean setItemName(String name) {
		// Applies the same cleaning and limits that Point.text applies on save: 24 for names, 50
		// for notes.
		value = AtlasJournal.clean(name, field == 0 ? 24 : 50); createResult(); broadcastChanges(); return true;
	}

	@Override public boolean stillValid(Player player) {
		// The menu closes once the atlas with this token leaves the hand or the point is deleted.
		return player == owner && !AtlasExpedition.held(owner, hand, token).isEmpty()
				&& AtlasJournal.read(AtlasExpedition.held(owner, hand, token)).point(point) != null;
	}

	@Override public void clicked(int slot, int button, ContainerInput input, Player player) {
		// Only a plain left-click on result slot 2 saves, and it replaces just the edited field.
		// Any other click sends the full state again, so client-side predictions are undone.
		if (stillValid(player) && slot == 2 && button == 0 && input == ContainerInput.PICKUP) {
			ItemStack atlas = AtlasExpedition.held(owner, hand, token); AtlasJournal journal = AtlasJournal.read(atlas); AtlasJournal.Point current = journal.point(point);
			AtlasExpedition.write(owner, atlas, journal.replace(current.text(field == 0 ? value : current.name(), field == 1 ? value : current.note())));
			AtlasExpedition.open(owner, hand, token);
		} else broadcastFullState();
	}

	@Override public ItemStack quickMoveStack(Player player, int slot) { return ItemStack.EMPTY; }
	@Override protected boolean mayPickup(Player player, boolean result) { return false; }
	/**
	 * Clears both containers before super.removed, so there are no paper or book items to give
	 * back to the player.
	 */
	@Override public void removed(Player player) { inputSlots.clearContent(); resultSlots.clearContent(); super.removed(player); }
}
