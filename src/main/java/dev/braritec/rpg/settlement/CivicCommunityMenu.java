/*
 * Shows one player a settlement's community panel as a four-row chest of labelled icons and turns
 * left clicks on them into community actions. refresh clears the 36-slot container and rebuilds
 * every icon from the current civic, commission and resident state. It runs at construction, after
 * each click while this menu is still open, and from broadcastChanges at most once per 100 game
 * ticks. Icons carry a custom-data flag that isIcon checks. Clicks are handled here without
 * passing them on to the chest logic, and shift-clicks return nothing, so no stack is moved.
 */
package dev.braritec.rpg.settlement;

import dev.braritec.rpg.economy.VillageCommissionState;
import dev.braritec.rpg.economy.VillageProject;
import dev.braritec.rpg.economy.VillageProjectPlan;
import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.ui.FunctionMenus;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

public final class CivicCommunityMenu extends ChestMenu {
	private final ServerPlayer owner;
	private final String town;
	/**
	 * Game time at which broadcastChanges next rebuilds the icons; it starts at 0, so the first
	 * call always refreshes.
	 */
	private long next;
	/**
	 * Order matters: slot 9 + n shows the n-th kind here, paired with the n-th entry of the item
	 * list in refresh, and clicked maps that slot back to the same kind.
	 */
	public static final List<VillageProjectPlan.Kind> WORKS = List.of(
			VillageProjectPlan.Kind.PLAZA, VillageProjectPlan.Kind.ARCHIVE, VillageProjectPlan.Kind.GRANARY,
			VillageProjectPlan.Kind.PATH, VillageProjectPlan.Kind.WATCHPOST);
	public CivicCommunityMenu(final int id, final Inventory inv, final ServerPlayer p, final String key) {
		// Four rows of nine slots match the 36-slot icon container exactly.
		super(FunctionMenus.forPlayer("civic_community", inv.player), id, inv, new SimpleContainer(36), 4);
		owner = p; town = key; refresh();
	}
	public static boolean isIcon(final ItemStack s) { return s.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
			.copyTag().getBooleanOr("forest_community_control", false); }
	private static Component t(final String k, final Object... a) { return CivicCommunityService.text(k, a); }
	private void icon(final int slot, final Item item, final Component name, final Component... help) {
		final ItemStack s = new ItemStack(item); s.set(DataComponents.CUSTOM_NAME, name.copy().withStyle(v -> v.withItalic(false)));
		// This flag is what isIcon reads to tell panel icons from ordinary items.
		CustomData.update(DataComponents.CUSTOM_DATA, s, n -> n.putBoolean("forest_community_control", true));
		final ArrayList<Component> lines = new ArrayList<>();
		// Wrap each help paragraph into lore lines of at most 34 characters, preferring to break at a space.
		for (final Component h : help)
			for (final String paragraph : LibraryDocuments.plain(owner, h).split("\n")) {
				String line = paragraph;
				while (line.length() > 34) {
					// Breaks at the last space at or before index 34; if there is none, or it
					// falls before index 12, it cuts hard at 34, so a 40-character word yields
					// lines of 34 and 6 characters.
					int cut = line.lastIndexOf(' ', 34); if (cut < 12) cut = 34;
					lines.add(Component.literal(line.substring(0, cut)).withStyle(v -> v.withItalic(false)));
					// Leading spaces are dropped so a line broken at a space doesn't start with
					// one.
					line = line.substring(cut).stripLeading();
				}
				lines.add(Component.literal(line).withStyle(v -> v.withItalic(false)));
			}
		s.set(DataComponents.LORE, new ItemLore(lines)); getContainer().setItem(slot, s);
	}
	private void refresh() {
		getContainer().clearContent();
		final ServerLevel l = owner.level(); final CivicState state = CivicState.get(l.getServer());
		final CivicCommunity d = state.community(town); final List<Villager> people =
				CivicCommunityService.residents(l, town); final int specialty = CivicCommunityService.specialty(people);
		final VillageCommissionState standing = VillageCommissionState.get(l.getServer());
		icon(0, CivicCommunityService.item("red_bed"), t("needs"),
				t("census", people.size(), CivicRuntime.housing(l, town).size()),
				t("standing", standing.standing(owner.getStringUUID(), town).reputation(),
						standing.village(town).recoveryDebt()), t("needs_help"));
		icon(4, Items.BELL, t("title"), t("gatherings", d.gatherings()));
		icon(8, Items.BREAD, t("provisions"), t("food", d.provisions(), 64), t("no_decay"));
		final List<Item> items = List.of(Items.STONE_BRICKS, Items.CHISELED_BOOKSHELF, Items.HAY_BLOCK,
				Items.LANTERN, Items.OAK_FENCE);
		for (int n = 0; n < WORKS.size(); n++) {
			final VillageProjectPlan.Kind kind = WORKS.get(n);
			final VillageProject p = CivicCommunityService.project(l, town, kind);
			final var name = Component.translatable("village_project.braritec_rpg.kind." + kind.command());
			// A kind with no project yet shows stage 0.
			icon(9 + n, items.get(n), name, t("project", name, p == null ? 0 : p.stage(),
					t(CivicCommunityService.ready(l, town, kind) ? "ready" : "needs_work")), t("works_help", kind.requiredLevel()));
		}
		icon(18, Items.BREAD, t("contribute"), t("contribute_help"));
		icon(20, Items.BELL, t("call"), t("call_help"));
		icon(22, CivicCommunityService.item("white_banner"), t("specialty", t("specialty." + specialty)), t("specialty_help"));
		var services = t("services_help").copy();
		for (final CivicSite.Kind kind : List.of(CivicSite.Kind.TAVERN,
				CivicSite.Kind.BANK,
				CivicSite.Kind.AUCTION, CivicSite.Kind.BOARD,
				CivicSite.Kind.WATCH)) services.append("\n")
				.append(Component.translatable("civic.braritec_rpg.site." + kind.key())).append(": ")
				.append(t(state.sites(town).stream().anyMatch(site -> site.kind() == kind
						&& CivicBuildings.intact(l, site) && CivicRuntime.staffed(l, site)) ? "ready" : "needs_work"));
		icon(24, Items.EMERALD, t("services"), services);
		icon(27, Items.WRITABLE_BOOK, t("archive"), t("archive_help"));
		icon(29, CivicCommunityService.item("white_banner"), t("make_banner"), t("banner_needed"),
				t("banner_cost", t("dye." + specialty)));
		icon(31, Items.PAPER, t("relationships"), t("relations_help")); icon(33, Items.BOOK, t("help"), t("controls"));
		icon(35, Items.BARRIER, Component.translatable("gui.done"));
	}
	/**
	 * Clicks are not passed to the parent menu, so icons can't be taken or moved.
	 */
	@Override public void clicked(final int slot, final int button, final ContainerInput type, final Player p) {
		if (!stillValid(p)) return;
		// Only a plain left click runs an action; any other input still reaches the refresh below.
		if (type == ContainerInput.PICKUP && button == 0) {
			if (slot >= 9 && slot < 9 + WORKS.size()) {
				// Work icons close the menu and send chat buttons that run the village command for
				// that kind.
				final VillageProjectPlan.Kind kind = WORKS.get(slot - 9); owner.closeContainer();
				owner.sendSystemMessage(t("plot_help"));
				for (final String action : List.of("plano", "comenzar", "aportar", "reparar"))
					CivicCommands.button(owner, "community.braritec_rpg.action." + action, "/aldea " + action + " " + kind.command());
				return;
			}
			switch (slot) {
				case 18 -> CivicCommunityService.contribute(owner, town);
				case 20 -> CivicCommunityService.start(owner, town);
				case 27 -> CivicCommunityService.archive(owner, town);
				case 29 -> CivicCommunityService.banner(owner, town);
				case 31 -> { owner.closeContainer(); owner.sendSystemMessage(
						CivicCommunityService.relationships(owner.level(), town)); }
				case 33 -> owner.sendSystemMessage(t("controls"));
				case 35 -> owner.closeContainer();
			}
		}
		// Actions may close the menu, so it is rebuilt and resent only if this player still has it
		// open.
		if (owner.containerMenu == this) { refresh(); this.broadcastFullState(); }
	}
	/**
	 * Only the owner may use the menu, and only while the service still accepts the owner for this
	 * town.
	 */
	@Override public boolean stillValid(final Player p) { return p == owner && CivicCommunityService.valid(owner, town); }
	@Override public ItemStack quickMoveStack(final Player p, final int slot) { return ItemStack.EMPTY; }
	@Override public void broadcastChanges() {
		// Throttles rebuilds to one per 100 game ticks so changing state such as provisions and
		// residents shows up without rebuilding every tick.
		if (owner != null && owner.level().getGameTime() >= next) { next = owner.level().getGameTime() + 100; refresh(); }
		super.broadcastChanges();
	}
}
