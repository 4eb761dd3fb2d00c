/*
 * Shows one player a four-row chest of generated icons that sum up their sky notes, climate,
 * current conditions and observatory readiness, and turns clicks on a few of those icons into
 * SkyService actions. The backing container is rebuilt from SkyService and the shared state by
 * refresh in three cases: on creation, after every handled click while this menu stays open, and
 * at most once per twenty game ticks from broadcastChanges. Items never move: quick move returns
 * empty, and other inputs only resend the state.
 */
package dev.braritec.rpg.industry.sky;

import dev.braritec.rpg.industry.camp.CampService;
import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.pets.PetService;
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

/** Player-local generated-chest menu for the sky journal. */
public final class SkyMenu extends ChestMenu {
	private final ServerPlayer owner;
	private final BlockPos at;
	/**
	 * Game time at or after which broadcastChanges rebuilds the icons; it starts at zero, so the
	 * first broadcast always refreshes.
	 */
	private long refreshAt;

	public SkyMenu(int id, Inventory inventory, ServerPlayer owner, BlockPos at) {
		super(FunctionMenus.forPlayer("sky", inventory.player), id, inventory, new SimpleContainer(36), 4);
		this.owner = owner;
		this.at = at;
		refresh();
	}

	public static boolean isIcon(ItemStack stack) {
		// Icons are recognised by the boolean custom data flag that icon sets; a stack without
		// custom data reads as false.
		return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getBooleanOr("forest_sky_control", false);
	}

	private void icon(int slot, Item item, Component name, Component... lore) {
		ItemStack stack = new ItemStack(item);
		stack.set(DataComponents.CUSTOM_NAME, name);
		CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putBoolean("forest_sky_control", true));
		var out = new ArrayList<Component>();
		for (var component : lore) for (String line : LibraryDocuments.plain(owner, component).split("\n")) {
			while (line.length() > 36) {
				// Wraps at the last space at or before index 36, or cuts hard at 36 when that
				// space lies before index 12 or is absent (-1). Example: a 50-character line with
				// spaces only at 5 and 40 is cut at 36, and its last 14 characters form the next
				// line.
				int cut = line.lastIndexOf(' ', 36);
				if (cut < 12) cut = 36;
				out.add(literal(line.substring(0, cut)));
				// Drops leading spaces from the remainder so a wrapped line never starts with the
				// space it was broken at.
				line = line.substring(cut).stripLeading();
			}
			if (!line.isEmpty()) out.add(literal(line));
		}
		stack.set(DataComponents.LORE, new ItemLore(out));
		getContainer().setItem(slot, stack);
	}

	private static Component literal(String text) { return Component.literal(text).withStyle(style -> style.withItalic(false).withColor(0xAAAAAA)); }

	private static Component t(String key, Object... args) { return SkyService.text(key, args); }

	private void refresh() {
		getContainer().clearContent();
		var entry = SkyService.state(owner).entry(owner.getUUID());
		icon(0, Items.CLOCK, t("climate.title"), SkyService.climate(owner), t("climate.help"));
		icon(2, Items.SPYGLASS, t("observe"), t("observe.help"), t(SkyService.instruments(owner) ? "instruments.ready" : "instruments.missing"));
		icon(4, Items.COMPASS, t("current"), t("conditions", t("event." + SkyService.event(owner)), t("moon." + SkyService.moon(owner))), t("weather.help"));
		// Counts recorded notes whose key starts with "season." and shows the count out of four.
		icon(6, Items.AMETHYST_SHARD, t("seasons"), t("season.progress", entry.notes().keySet().stream().filter(k -> k.startsWith("season.")).count(), 4));
		icon(8, Items.LECTERN, t("observatory"), t(SkyService.observatory(owner, at) ? "ready" : "observatory.help"));
		// Slots 9 to 15 follow the seven EVENTS in order; a recorded note turns the paper into a
		// filled map and adds the note's day, biome and season.
		for (int i = 0; i < 7; i++) { var key = "event." + SkyService.EVENTS.get(i); var note = entry.notes().get(key); icon(9 + i, note == null ? Items.PAPER : Items.FILLED_MAP, t(key), t(note == null ? "missing" : "recorded"), t("hint." + SkyService.EVENTS.get(i)), note == null ? t("observe.help") : t("note", note.day(), note.biome(), t("season." + note.season()))); }
		for (int i = 0; i < 8; i++) icon(18 + i, Items.GLOW_INK_SAC, t("moon." + i), t(entry.notes().containsKey("moon." + i) ? "recorded" : "missing"), t("lunar.help"));
		icon(27, Items.BOOK, t("export"), t("need_book"));
		for (int i = 0; i < 3; i++) icon(29 + i, Items.AMETHYST_SHARD, t("interpretation." + i), t("story." + i), t("need_notes"), t("fiction"));
		icon(33, Items.MAP, t("camp"));
		icon(35, Items.BARRIER, Component.translatable("gui.done"));
	}

	@Override
	public void clicked(int slot, int button, ContainerInput input, Player clicker) {
		if (!stillValid(clicker)) return;
		// Only a plain left-click pickup triggers an action; any other input just resends the full
		// state.
		if (input != ContainerInput.PICKUP || button != 0) { broadcastFullState(); return; }
		if (slot == 27) SkyService.export(owner);
		else if (slot >= 29 && slot <= 31) SkyService.interpret(owner, at, slot - 29);
		else if (slot == 33) CampService.open(owner, null);
		else if (slot == 35) owner.closeContainer();
		// An action may close this menu or open another one, so icons are rebuilt and resent only
		// while this menu is still the player's open container.
		if (owner.containerMenu == this) { refresh(); broadcastFullState(); }
	}

	@Override
	public void broadcastChanges() {
		// Limits rebuilds to once every 20 game ticks, while the super call still sends item
		// changes on every call.
		if (owner != null && owner.level().getGameTime() >= refreshAt) { refreshAt = owner.level().getGameTime() + 20L; refresh(); }
		super.broadcastChanges();
	}

	/**
	 * Valid only for the owner in a permitted place. When the menu was opened from a block, the
	 * owner must also be within 8 blocks (64 squared) of it and have access there.
	 */
	@Override public boolean stillValid(Player player) { return player == owner && SkyService.permitted(owner) && (at == null || (at.distToCenterSqr(owner.position()) <= 64.0 && PetService.access(owner, at))); }
	@Override public ItemStack quickMoveStack(Player player, int slot) { return ItemStack.EMPTY; }
}
