/*
 * Shows a single player a three-row chest menu of read-only icons that explain the dragon rematch
 * and let them accept it or withdraw. The icons are rebuilt from current state when the menu opens
 * and then at most once per 20 game ticks, so the victory count and availability text stay current
 * while the menu is open. Clicks never move items: a left-click pickup on an action slot calls
 * into DragonRematch and closes the menu, and every other input only resyncs the client.
 */
package dev.braritec.rpg.endgame.dragon;

import dev.braritec.rpg.endgame.EndgameRuntime;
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
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

/** Menu allowing each participant to consent to or withdraw from the dragon rematch. */
public final class DragonRematchMenu extends ChestMenu {
	private final ServerPlayer owner;
	/**
	 * Game time at or after which the next icon rebuild is due. It starts at 0, so the first
	 * broadcastChanges call rebuilds.
	 */
	private long next;

	public DragonRematchMenu(int id, Inventory inventory, ServerPlayer owner) {
		// The backing container has 27 slots over 3 rows, which matches the highest icon slot, 26.
		super(FunctionMenus.forPlayer("dragon_rematch", inventory.player), id, inventory,
				new SimpleContainer(27), 3);
		this.owner = owner;
		refresh();
	}

	private void refresh() {
		// Clearing first means no icon from an earlier rebuild survives into a slot that this pass
		// does not fill.
		getContainer().clearContent();
		icon(4, Items.DRAGON_HEAD, DragonRematch.text("optional"),
				DragonRematch.text("vanilla_first"), DragonRematch.text("consent_all"),
				DragonRematch.text("normal_risk"), DragonRematch.text("withdraw_scope"));
		icon(11, Items.END_CRYSTAL, DragonRematch.text("crystals_runes"),
				DragonRematch.text("three_runes"), DragonRematch.text("channel_help", 3D),
				DragonRematch.text("solo_help"), DragonRematch.text("exposure_help", 15D));
		icon(13, Items.SHIELD, DragonRematch.text("read_attack"), DragonRematch.text("circles_ring"),
				DragonRematch.text("lane", 3D), DragonRematch.text("cover_help"));
		// The victory count is read from the persistent rematch journal on each rebuild.
		icon(15, Items.WRITABLE_BOOK, DragonRematch.text("record"),
				DragonRematch.text("victories",
						DragonRematchState.get(owner.level().getServer()).victories(owner.getUUID())),
				DragonRematch.text("existing_progress"), DragonRematch.text("no_economic_trophy"));
		Component reason = DragonRematch.availabilityComponent(owner);
		// An empty availability text selects the vote hint, which is given in seconds: 1200 vote
		// ticks / 20 = 60. Any non-empty text is shown in its place as the reason.
		icon(22, Items.DYE.pick(DyeColor.LIME), DragonRematch.text("accept"),
				reason.getString().isEmpty() ? DragonRematch.text("vote_help",
						DragonRematchRules.VOTE_TICKS / 20) : reason);
		icon(24, Items.DYE.pick(DyeColor.GRAY), DragonRematch.text("withdraw"),
				DragonRematch.text("summoning_vanilla"));
		icon(26, Items.BARRIER, Component.translatable("gui.done"), DragonRematch.text("close_free"));
	}

	private void icon(int slot, Item item, Component title, Component... lines) {
		ItemStack stack = new ItemStack(item);
		stack.set(DataComponents.CUSTOM_NAME, title);
		stack.set(DataComponents.LORE, new ItemLore(List.of(lines)));
		// Every icon is tagged with a boolean custom-data marker, so these stacks can be
		// recognised as menu items.
		CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putBoolean("forest_dragon_menu", true));
		getContainer().setItem(slot, stack);
	}

	@Override
	public void broadcastChanges() {
		// Refresh the icons once per second.
		if (owner != null && owner.level().getGameTime() >= next) {
			next = owner.level().getGameTime() + 20L;
			refresh();
		}
		super.broadcastChanges();
	}

	@Override
	public void clicked(int slot, int button, ContainerInput action, Player player) {
		// Anything other than a plain left-click pickup by a valid viewer is rejected and answered
		// with a full resync. Because super.clicked is never called, no click moves an item.
		if (!stillValid(player) || action != ContainerInput.PICKUP || button != 0) {
			broadcastFullState();
			return;
		}
		// Accepting or withdrawing always closes the menu afterwards. Clicks on the information
		// icons do nothing.
		if (slot == 22) {
			DragonRematch.accept(runtime(), owner);
			owner.closeContainer();
		} else if (slot == 24) {
			DragonRematch.withdraw(owner);
			owner.closeContainer();
		} else if (slot == 26) {
			owner.closeContainer();
		}
	}

	private EndgameRuntime runtime() {
		return DragonRematchRuntime.get();
	}

	@Override
	public ItemStack quickMoveStack(Player player, int slot) {
		return ItemStack.EMPTY;
	}

	@Override
	public boolean stillValid(Player player) {
		// Only the owner can keep the menu open, and only while alive and while
		// DragonRematch.local holds for them.
		return player == owner && owner.isAlive() && DragonRematch.local(owner);
	}
}
