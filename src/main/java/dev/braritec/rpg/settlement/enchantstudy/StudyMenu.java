/*
 * Builds a 27-slot chest-style menu in which every item is a generated icon. Slots 0–8 page
 * through the player's studied enchantments, and the remaining icons are buttons that call
 * StudyService or reopen the table's own menu. State lives in three fields: the selected
 * enchantment id, the catalog page, and the inventory slot chosen as target. After each accepted
 * click, refresh rebuilds all icons from StudyService data and the full state is resent.
 */
package dev.braritec.rpg.settlement.enchantstudy;

import dev.braritec.rpg.enchanting.RunicGrades;
import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.ui.FunctionMenus;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.EnchantmentTags;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.enchantment.Enchantment;

/** Inventory-backed enchantment journal menu. */
public final class StudyMenu extends ChestMenu {
	/**
	 * The server player the menu was built for; stillValid rejects any other player, and all
	 * lookups and actions use this player.
	 */
	private final ServerPlayer owner;
	private final BlockPos table;
	/**
	 * Registry id shown in slot 13; refresh replaces it with the first catalog entry when it is
	 * not in the catalog, or with an empty string when the catalog is empty.
	 */
	private String selected = "";
	/**
	 * Zero-based page of nine catalog entries; click handlers may push it out of range and refresh
	 * clamps it back.
	 */
	private int page;
	/**
	 * Player inventory index 0–35 of the examined item; -1 means the offhand item is used instead.
	 */
	private int slot = -1;

	public StudyMenu(int id, Inventory inventory, ServerPlayer player, BlockPos tablePosition) {
		// Three rows over a fresh 27-slot container hold only icons, so the player's inventory
		// slots start at menu index 27, which clicked relies on.
		super(FunctionMenus.forPlayer("study", inventory.player), id, inventory, new SimpleContainer(27), 3);
		owner = player;
		table = tablePosition.immutable();
		refresh();
	}

	public BlockPos table() {
		return table;
	}

	/**
	 * Generated icons carry a boolean custom data flag, which lets callers tell them apart from
	 * real items.
	 */
	public static boolean isIcon(ItemStack stack) {
		return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
				.copyTag().getBooleanOr("forest_enchantment_study", false);
	}

	private static Component text(String key, Object... arguments) {
		return StudyService.text(key, arguments);
	}

	private ItemStack target() {
		return slot < 0 ? owner.getOffhandItem() : owner.getInventory().getItem(slot);
	}

	/**
	 * Names the icon without italics, flags it, renders each help component to plain text for the
	 * owner and wraps it into grey lore, replacing whatever was in the slot.
	 */
	private void icon(int index, Item item, Component title, Component... help) {
		ItemStack stack = new ItemStack(item);
		stack.set(DataComponents.CUSTOM_NAME, title.copy().withStyle(style -> style.withItalic(false)));
		CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putBoolean("forest_enchantment_study", true));
		List<Component> lore = new ArrayList<>();
		// Wraps each help paragraph into lore lines of at most 34 characters.
		for (Component source : help)
			for (String raw : LibraryDocuments.plain(owner, source).split("\n")) {
				String remaining = raw;
				while (remaining.length() > 34) {
					int break_at = remaining.lastIndexOf(' ', 34);
					// Breaks at the last space within 34 characters, but a space before index 12
					// (or none, giving -1) forces a hard cut; a 40-letter word becomes 34 plus 6
					// characters.
					if (break_at < 12)
						break_at = 34;
					lore.add(Component.literal(remaining.substring(0, break_at)).withStyle(style ->
							style.withItalic(false).withColor(0xAAAAAA)));
					remaining = remaining.substring(break_at).stripLeading();
				}
				lore.add(Component.literal(remaining).withStyle(style -> style.withItalic(false).withColor(0xAAAAAA)));
			}
		stack.set(DataComponents.LORE, new ItemLore(lore));
		getContainer().setItem(index, stack);
	}

	private void refresh() {
		List<Holder<Enchantment>> shown = StudyService.catalog(owner);
		// The last page is (size - 1) / 9, so 20 entries allow pages 0 to 2 and an empty catalog
		// only page 0.
		page = Math.clamp(page, 0, Math.max(0, (shown.size() - 1) / 9));
		if (shown.stream().noneMatch(enchantment -> StudyService.id(enchantment).equals(selected)))
			selected = shown.isEmpty() ? "" : StudyService.id(shown.getFirst());
		getContainer().clearContent();
		// Slot i shows entry page * 9 + i, stopping early on a partial last page.
		for (int i = 0; i < 9 && page * 9 + i < shown.size(); ++i) {
			Holder<Enchantment> enchantment = shown.get(page * 9 + i);
			StudyState.Entry entry = StudyService.record(owner).entry(StudyService.id(enchantment));
			icon(i, Items.ENCHANTED_BOOK, enchantment.value().description(),
					text("levels", entry.seen(), entry.applied(), RunicGrades.maximum(enchantment)),
					StudyService.compatibility(target(), enchantment));
		}
		icon(9, Items.ARROW, text("previous"));
		icon(17, Items.ARROW, text("next_page"));
		icon(10, Items.BOOK, text("study"), text("study_help"),
				text("target", target().isEmpty() ? text("select") : target().getHoverName()));
		// An empty or unresolvable selection shows a paper placeholder in slot 13 and leaves slot
		// 11 without a research button.
		Holder<Enchantment> enchantment = StudyService.resolve(owner.level(), selected);
		if (enchantment != null) {
			StudyState.Entry entry = StudyService.record(owner).entry(selected);
			icon(13, Items.ENCHANTED_BOOK, enchantment.value().description(),
					text("levels", entry.seen(), entry.applied(), RunicGrades.maximum(enchantment)),
					StudyService.compatibility(target(), enchantment),
					text("exclusives", StudyService.join(StudyService.conflicts(owner.level(), enchantment).stream()
							.map(value -> value.value().description()).toList())),
					text(enchantment.is(EnchantmentTags.TREASURE) ? "treasure"
							: enchantment.is(EnchantmentTags.CURSE) ? "curse"
							: enchantment.is(EnchantmentTags.IN_ENCHANTING_TABLE) ? "ordinary" : "special"));
			icon(11, Items.AMETHYST_SHARD, text("research"), text("cost"), text("research_help"),
					text("requirement", entry.applied()), StudyService.journal(owner));
		} else icon(13, Items.PAPER, text("empty"), text("study_help"));
		icon(15, Items.SHEARS, text("cancel"), text("cancel_help"));
		icon(19, Items.WRITABLE_BOOK, text("notebook"), text("print_help"));
		icon(22, Items.ENCHANTING_TABLE, text("return"), text("return_help"));
		icon(26, Items.BARRIER, Component.translatable("gui.done"));
	}

	@Override
	public void clicked(int index, int button, ContainerInput action, Player who) {
		// Only plain left-click pickups with an empty cursor are handled; every other action is
		// ignored, so no item ever moves.
		if (!stillValid(who) || action != ContainerInput.PICKUP || button != 0 || !getCarried().isEmpty())
			return;
		if (index >= 27 && index < slots.size()) {
			Slot clicked = getSlot(index);
			// A main inventory slot (container index below 36, excluding armor and offhand) only
			// becomes the target; the item stays put.
			if (clicked.container == owner.getInventory() && clicked.getContainerSlot() < 36)
				slot = clicked.getContainerSlot();
		} else if (index >= 0 && index < 9) {
			List<Holder<Enchantment>> shown = StudyService.catalog(owner);
			if (page * 9 + index < shown.size())
				selected = StudyService.id(shown.get(page * 9 + index));
		} else switch (index) {
			// Page arrows change the page without bounds checks; refresh clamps the result.
			case 9 -> --page; case 17 -> ++page; case 10 -> StudyService.study(owner, table, slot);
			case 11 -> StudyService.research(owner, table, selected); case 15 -> StudyService.cancel(owner, table);
			case 19 -> StudyService.print(owner, table, selected);
			case 22 -> {
				MenuProvider provider = owner.level().getBlockState(table).getMenuProvider(owner.level(), table);
				if (provider != null) owner.openMenu(provider);
			} case 26 -> owner.closeContainer();
			default -> {
			}
		}
		// Buttons 22 and 26 replace or close this menu, so refreshing only happens while it is
		// still the player's open menu.
		if (owner.containerMenu == this) {
			refresh();
			broadcastFullState();
		}
	}

	@Override
	public boolean stillValid(Player who) {
		return who == owner && StudyService.access(owner, table);
	}

	@Override
	public ItemStack quickMoveStack(Player who, int index) {
		return ItemStack.EMPTY;
	}
}
