/*
 * Client screen for a guild desk menu. It reads integer values and two slots that the menu syncs,
 * then draws either a projects view (project tabs, material needs, work and status lines) or a
 * roles view (role help, member cycling, promote and demote). Each button sends its action id to
 * the server as an inventory button click encoded by the menu. init lays out the widgets after
 * fitting the GUI scale, and tick re-derives button visibility, enablement and labels from the
 * synced values. Closing the screen closes the container, and removal releases the scale lease.
 */
package dev.braritec.rpg.client.ui;

import dev.braritec.rpg.industry.guild.GuildMenu;
import dev.braritec.rpg.industry.guild.GuildProject;
import dev.braritec.rpg.industry.guild.GuildService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public final class GuildDeskScreen extends Screen implements MenuAccess<GuildMenu> {
	/**
	 * Panel size in scaled pixels; every widget and text position is an offset from left and top.
	 */
	private static final int W = 372, H = 294;
	private final GuildMenu menu;
	private final GuiScaleLease scale = new GuiScaleLease();
	/**
	 * Action id to button, in the order the action calls run in init; ids are the values passed to
	 * send.
	 */
	private final Map<Integer, Button> actions = new LinkedHashMap<>();
	/**
	 * Toggled by the view button, which re-runs init so labels and layout switch between projects
	 * and roles.
	 */
	private boolean roles;
	private int left, top;

	public GuildDeskScreen(GuildMenu menu, Inventory ignored, Component title) {
		super(title);
		this.menu = menu;
	}

	@Override
	public GuildMenu getMenu() {
		return menu;
	}

	private Component t(String key, Object... values) {
		return GuildService.text(key, values);
	}

	/**
	 * Until value 0 is 1 and slot 0 holds an item, buttons stay inactive and only a loading or
	 * recovery message is drawn.
	 */
	private boolean ready() {
		return menu.value(0) == 1 && menu.getSlot(0).hasItem();
	}

	/**
	 * Drops the click when not ready or when the player's open container is no longer this menu,
	 * so a stale screen sends nothing.
	 */
	private void send(int action) {
		if (!ready() || minecraft.gameMode == null || minecraft.player == null
				|| minecraft.player.containerMenu != menu)
			return;
		minecraft.gameMode.handleInventoryButtonClick(menu.containerId, menu.encoded(action));
	}

	private Button action(int id, String key, int x, int y, int w) {
		Button b = addRenderableWidget(Button.builder(t(key), ignored -> send(id)).bounds(left + x, top + y, w, 20)
				.build());
		actions.put(id, b);
		return b;
	}

	@Override
	protected void init() {
		// Asks for 16 more pixels than the 372x294 panel in each direction; e.g. a 1920x1080
		// window at scale 4 is 480x270, so the scale drops to 3 (640x360).
		scale.fit((w, h) -> w >= 388 && h >= 310);
		// Reread from the window because fit may have just changed the scale.
		width = minecraft.getWindow().getGuiScaledWidth();
		height = minecraft.getWindow().getGuiScaledHeight();
		left = (width - W) / 2;
		top = (height - H) / 2;
		// Both the id map and the widget list are emptied, so re-running init from the view toggle
		// doesn't stack duplicate buttons.
		actions.clear();
		clearWidgets();
		// Opens the details screen with this screen as parent, passing the current narration text
		// followed by the donation warning.
		addRenderableWidget(
				Button.builder(Component.translatable("forging.braritec_rpg.details"),
						ignored -> minecraft.setScreenAndShow(new ContextDetailsScreen(this, title,
								getNarrationMessage().copy().append("\n\n")
										.append(t("donation_warning")), true)))
						.bounds(left + 182, top + 9, 76, 20).build());
		// The label names the other view; flipping roles and calling init rebuilds every widget
		// for it.
		addRenderableWidget(Button.builder(t(roles ? "projects_tab" : "roles_tab"), b -> {
			roles = !roles;
			init();
		}).bounds(left + 268, top + 9, 90, 20).build());
		// Project tabs use ordinals as ids, 116 pixels apart; ordinals 0–2 sit below the fixed ids
		// starting at 3, matching the clamp in selected.
		for (GuildProject p : GuildProject.values())
			action(p.ordinal(), "tab." + p.id, 12 + 116 * p.ordinal(), 48, 112);
		action(3, "enrol", 12, 230, 78);
		action(4, "donate", 96, 230, 78);
		action(5, "register_work", 180, 230, 88);
		action(6, "start", 274, 230, 84);
		action(8, "previous_member", 12, 184, 32);
		action(9, "next_member", 50, 184, 32);
		action(10, "promote", 100, 184, 124);
		action(11, "demote", 232, 184, 126);
		action(7, "claim", 12, 260, 178);
		action(13, "guide", 198, 260, 72);
		actions.get(4).setTooltip(Tooltip.create(t("donation_warning")));
		actions.get(3).setTooltip(Tooltip.create(t("enrol_hint")));
		Button close = addRenderableWidget(
				Button.builder(Component.translatable("gui.done"), ignored -> onClose()).bounds(left + 278, top + 260,
						80, 20).build());
		setInitialFocus(close);
		update();
	}

	private void update() {
		for (Map.Entry<Integer, Button> entry : actions.entrySet()) {
			int id = entry.getKey();
			Button b = entry.getValue();
			// Ids 7 and 13 show in both views; the roles view adds 8–11, the projects view
			// everything below 7.
			b.visible = id == 7 || id == 13
					|| (roles ? id >= 8 && id <= 11 : id < 7);
			// Enabled only when ready and allowed by the menu; previous and next member also need
			// value 31 above 1.
			b.active = ready() && menu.allows(id)
					&& ((id != 8 && id != 9) || menu.value(31) > 1);
		}
		// Promote and demote always name the role they lead to.
		for (int id : List.of(10, 11)) {
			// Promote (10) names role 2 and demote (11) names role 1; label and tooltip are
			// rebuilt on every update.
			int role = id == 10 ? 2 : 1;
			actions.get(id).setMessage(t(id == 10 ? "promote" : "demote").copy().append(" → ")
					.append(t("role." + role)));
			actions.get(id).setTooltip(Tooltip.create(t("role_help." + role).copy().append("\n").append(t("roles_scope"))));
		}
		Button start = actions.get(6);
		// Value 3 equal to 2 relabels start as repeat; the same value selects the completed status
		// text.
		if (start != null)
			start.setMessage(t(menu.value(3) == 2 ? "repeat" : "start"));
	}

	@Override
	public void tick() {
		// Leaves without going through onClose once the player is gone, dead or has another
		// container open, so no close is sent for this menu.
		if (minecraft.player == null || !minecraft.player.isAlive() || minecraft.player.containerMenu != menu) {
			minecraft.setScreenAndShow(null);
			return;
		}
		update();
	}

	/**
	 * Wraps to the given width and draws 11 pixels per line, returning the y just below the last
	 * line.
	 */
	private int lines(GuiGraphicsExtractor g, Component text, int x, int y, int wrap, int color) {
		for (var line : font.split(text, wrap)) {
			g.text(font, line, x, y, color, false);
			y += 11;
		}
		return y;
	}

	private GuildProject selected() {
		// Clamping keeps an out-of-range synced value from indexing past the three projects.
		return GuildProject.values()[Math.clamp(menu.value(1), 0, 2)];
	}

	private Component work() {
		return t("work." + selected().id, menu.value(26));
	}

	/**
	 * Order matters: a nonzero value 30 wins, then value 3 of 0 or 2, then value 6 of 0, then
	 * value 28 of 0; needs materials is the fallback.
	 */
	private Component status() {
		int status = menu.value(30);
		if (status != 0)
			return t("status." + status, menu.value(32));
		if (menu.value(3) == 0)
			return t("needs_start");
		if (menu.value(3) == 2)
			return t("completed");
		if (menu.value(6) == 0)
			return t("needs_enrol");
		if (menu.value(28) == 0)
			return t("needs_work");
		return t("needs_materials");
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float dt) {
		extractTransparentBackground(g);
		VanillaPanels.panel(g, left, top, W, H);
		// The inner area reaches down to 246 in the roles view, where the project action row at
		// 230 is hidden.
		g.fill(left + 10, top + 76, left + W - 10, top + (roles ? 246 : 222), 0xFFE8DDB5);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
		VanillaPanels.fitted(g, font, title, left + 14, top + 12, 154, 0xFF303030, mx, my);
		// Value 0 equal to 2 selects the recovery text; widgets still draw but stay inactive.
		if (!ready()) {
			lines(g, t(menu.value(0) == 2 ? "recovery" : "loading"), left + 16, top + 90, W - 32,
					0xFF505050);
			super.extractRenderState(g, mx, my, dt);
			return;
		}
		Component ownRole = t("role." + menu.value(2));
		// The item name gets the width left over after the right-aligned role, so the two don't
		// overlap.
		VanillaPanels.fitted(g, font, menu.getSlot(0).getItem().getHoverName(), left + 14, top + 32,
				W - 40 - font.width(ownRole), 0xFF303030, mx, my);
		g.text(font, ownRole, left + W - 14 - font.width(ownRole), top + 32, 0xFF505050, false);
		if (roles) {
			for (int role = 1; role <= 3; role++) {
				int x = left + 14 + (role - 1) * 116;
				g.text(font, t("role." + role), x, top + 84, 0xFF303030, false);
				lines(g, t("role_help." + role), x, top + 101, 104, 0xFF505050);
			}
			g.text(font,
					t("member", menu.getSlot(1).getItem().getHoverName(),
							t("role." + menu.value(10))),
					left + 16, top + 160, 0xFF303030, false);
			lines(g, t("roles_scope"), left + 16, top + 215, W - 32, 0xFF505050);
		} else {
			GuildProject p = selected();
			var heading = p.title().copy();
			// Value 4 is a bitmask; this project's bit being set appends the recorded marker.
			if ((menu.value(4) & p.bit()) != 0)
				heading.append(t("recorded"));
			g.text(font, heading, left + 16, top + 82, 0xFF303030, false);
			for (int i = 0; i < 3; i++) {
				// Exactly three needs are read per project; need i's numbers come from values
				// 14+i, 11+i and 17+i.
				GuildProject.Need need = p.needs.get(i);
				int y = top + 99 + i * 18;
				g.item(new ItemStack(need.resource().icon), left + 17, y - 1);
				Component line = t("material", t("resource." + need.resource().key()), menu.value(14 + i),
						menu.value(11 + i), menu.value(17 + i));
				g.text(font, line, left + 40, y + 3, 0xFF303030, false);
			}
			lines(g, menu.value(28) == 1 ? t("work_recorded") : work(), left + 16, top + 158,
					W - 32, 0xFF505050);
			lines(g, status(), left + 16, top + 190, W - 32, 0xFF505050);
			g.text(font, t("donation_notice"), left + 16, top + 213, 0xFF505050, false);
		}
		super.extractRenderState(g, mx, my, dt);
	}

	@Override
	public Component getNarrationMessage() {
		// Narration follows the same branches as drawing, with parts joined by periods.
		MutableComponent result = Component.empty().append(title);
		if (!ready())
			return result.append(". ").append(t("loading"));
		result.append(". ").append(menu.getSlot(0).getItem().getHoverName()).append(". ")
				.append(t("role." + menu.value(2)));
		if (roles)
			for (int role = 1; role <= 3; role++)
				result.append(". ").append(t("role." + role)).append(": ").append(t("role_help." + role));
		if (roles)
			return result.append(". ")
					.append(t("member", menu.getSlot(1).getItem().getHoverName(),
							t("role." + menu.value(10))))
					.append(". ").append(t("roles_scope"));
		result.append(". ").append(selected().title()).append(". ").append(work()).append(". ").append(status());
		for (int i = 0; i < 3; i++)
			result.append(". ").append(t("material",
					t("resource." + selected().needs.get(i).resource().key()), menu.value(14 + i),
					menu.value(11 + i), menu.value(17 + i)));
		return result;
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public void onClose() {
		// Closes the container only while it is still this menu, so a container opened later is
		// left alone.
		if (minecraft.player != null && minecraft.player.containerMenu == menu)
			minecraft.player.closeContainer();
		super.onClose();
	}

	@Override
	public void removed() {
		// Runs on every removal, so the lowered GUI scale is never kept after the screen goes
		// away.
		scale.release();
		super.removed();
	}
}
