/*
 * Shows a ballista's controls and read-outs from the state stored as custom data on the item in
 * menu slot 9. `init` lays out a row of nine slots and groups of action buttons, each sending a
 * fixed action number. `containerTick` re-reads that state on every tick to enable or disable the
 * buttons and relabel the drive toggle. The render pass and `observedDetails` draw from the same
 * tag, so the screen, the details view and the narration all show the same values.
 */
package dev.braritec.rpg.client.ui;

import dev.braritec.rpg.client.help.HelpReaderScreen;
import dev.braritec.rpg.industry.siege.BallistaRuntime;
import dev.braritec.rpg.industry.ui.ActionStatus;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.component.CustomData;

public final class BallistaScreen extends FittedFunctionScreen {
	/**
	 * Holds only the buttons made by `button`, so `containerTick` can enable or disable them as
	 * one group; the Details, Done and Help buttons are left out and stay usable.
	 */
	private final List<Button> controls = new ArrayList<>();
	/**
	 * Stays null until `init` assigns it, which is why `containerTick` checks for null.
	 */
	private Button fire;
	private Button drive;

	public BallistaScreen(ChestMenu menu, Inventory inventory, Component title) {
		super(menu, inventory, title);
	}

	@Override
	protected int preferredWidth() {
		return 420;
	}

	@Override
	protected int preferredHeight() {
		return 344;
	}

	@Override
	protected int minimumCanvasWidth() {
		return 440;
	}

	@Override
	protected int minimumCanvasHeight() {
		return 356;
	}

	// The ballista state is carried as custom data on the item in slot 9.
	private CompoundTag data() {
		// Returns a copy of the tag, or an empty tag when the item has no custom data; an empty
		// result is read as "not observed yet" by the render and details code.
		return menu.getSlot(9).getItem()
				.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
	}

	private Button button(String label, int action, int x, int y, int w) {
		// The button sends its action number with a second argument of 0, and its bounds are
		// offset by `leftPos`/`topPos`, so callers give positions relative to the panel.
		Button b = addRenderableWidget(Button.builder(BallistaRuntime.text(label), ignored -> send(action, 0)).bounds(leftPos + x, topPos + y, w, 20).build());
		controls.add(b);
		return b;
	}

	@Override
	protected void init() {
		super.init();
		// `init` runs again whenever the screen is rebuilt, so the list is cleared first;
		// otherwise it would keep buttons from the previous layout.
		controls.clear();
		inventory();
		addRenderableWidget(Button.builder(Component.translatable("forging.braritec_rpg.details"), b ->
				minecraft.setScreenAndShow(new ContextDetailsScreen(this, title, observedDetails(), true))).bounds(leftPos + imageWidth - 92, topPos + 7, 80, 18).build());
		// Nine 18-pixel slots take up 162 pixels, so this offset centres the row in the panel.
		int x = (imageWidth - 162) / 2;
		for (int i = 0; i < 9; i++) slot(i, x + i * 18, 70);
		// Splits the width into three columns with 12-pixel outer margins and 6-pixel gaps. For
		// example, with imageWidth 420, w is 128 and the buttons start at 12, 146 and 280, with
		// the last one ending at 408.
		int w = (imageWidth - 36) / 3;
		button("wind_button", 18, 12, 115, w);
		fire = button("fire_button", 19, 18 + w, 115, w);
		drive = button("drive_off", 20, 24 + 2 * w, 115, w);
		// The aim row uses the same margins and gaps with four columns (42 pixels in all),
		// starting at 12, 18+aim, 24+2·aim and 30+3·aim.
		int aim = (imageWidth - 42) / 4;
		button("left_button", 10, 12, 140, aim);
		button("right_button", 11, 18 + aim, 140, aim);
		button("up_button", 12, 24 + 2 * aim, 140, aim);
		button("down_button", 13, 30 + 3 * aim, 140, aim);
		button("rotate_button", 14, 12, 165, 100);
		button("unwind_button", 21, 118, 165, 100);
		addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
				.bounds(leftPos + imageWidth - 88, topPos + 165, 76, 20).build());
		addRenderableWidget(Button.builder(BallistaRuntime.text("help_button"), b -> HelpReaderScreen.openTopic(this, "mooring_ballista"))
				.bounds(leftPos + 12, topPos + imageHeight - 25, 120, 20).build());
		// Called once here so the buttons have the right enabled states and labels as soon as they
		// appear, not only after the first tick.
		containerTick();
	}

	@Override
	protected void containerTick() {
		if (!currentContext()) {
			onClose();
			return;
		}
		CompoundTag d = data();
		boolean allowed = d.getBooleanOr("operate", false);
		// Every control follows the `operate` flag, which defaults to false, so a tag without it
		// leaves all controls disabled.
		for (Button b : controls) b.active = allowed;
		if (fire != null) {
			// Fire needs an extra condition: the state string must be exactly "ready".
			fire.active = allowed && d.getStringOr("state", "").equals("ready");
			fire.setTooltip(Tooltip.create(BallistaRuntime.text("fire_help")));
		}
		if (drive != null) {
			drive.setMessage(BallistaRuntime.text(d.getBooleanOr("drive", false) ? "drive_on" : "drive_off"));
			// Uses a drive cost of 2 in the tooltip when the tag has none.
			drive.setTooltip(Tooltip.create(BallistaRuntime.text("drive_help", d.getIntOr("drive_cost", 2))));
		}
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mx, int my, float dt) {
		super.extractBackground(graphics, mx, my, dt);
		VanillaPanels.panel(graphics, leftPos, topPos, imageWidth, imageHeight);
		graphics.fill(leftPos + 10, topPos + 28, leftPos + imageWidth - 10, topPos + 108, 0xffe8ddb5);
		for (Slot slot : menu.slots) {
			// Slots with a negative x get no frame, so only slots placed on screen are framed.
			if (slot.x >= 0) VanillaPanels.slot(graphics, leftPos + slot.x - 1, topPos + slot.y - 1);
		}
	}

	@Override
	protected void extractLabels(GuiGraphicsExtractor graphics, int mx, int my) {
		VanillaPanels.fitted(graphics, font, title, 12, 12, imageWidth - 112, 0xff303030, mx - leftPos, my - topPos);
		graphics.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xff303030, false);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mx, int my, float dt) {
		super.extractRenderState(graphics, mx, my, dt);
		CompoundTag d = data();
		// With no data yet, a single "unobserved" line is drawn and nothing else.
		if (d.isEmpty()) {
			VanillaPanels.fitted(graphics, font, ActionStatus.text("reason.unobserved"), leftPos + 12, topPos + 31, imageWidth - 24, 0xff303030, mx, my);
			return;
		}
		String status = d.getStringOr("state", "authority");
		List<FormattedCharSequence> lines = font.split(BallistaRuntime.text(status), imageWidth - 24);
		// Shows at most two wrapped lines of the status, at 9-pixel spacing (y 31 and 40), so it
		// ends before the sight line at y 53.
		for (int i = 0; i < Math.min(2, lines.size()); i++) {
			graphics.text(font, lines.get(i), leftPos + 12, topPos + 31 + i * 9, 0xff303030, false);
		}
		MutableComponent side = Component.translatable("redstone.braritec_rpg.side." + d.getStringOr("facing", "north"));
		VanillaPanels.fitted(graphics, font, BallistaRuntime.text("sight", side, d.getIntOr("yaw", 0), d.getIntOr("pitch", 0)), leftPos + 12, topPos + 53, imageWidth - 24, 0xff303030, mx, my);
		// `steps` is at least 1 so the bar's division can't be by zero, and `wind` is clamped to
		// 0..steps so the fill never goes past the 100-pixel track. For example, wind 2 of 3 steps
		// fills 100·2/3 = 66 pixels, and wind 5 of 3 is clamped to 3 and fills all 100.
		int steps = Math.max(1, d.getIntOr("steps", 3));
		int wind = Math.clamp(d.getIntOr("wind", 0), 0, steps);
		graphics.fill(leftPos + 12, topPos + 96, leftPos + 112, topPos + 102, 0xff554638);
		graphics.fill(leftPos + 12, topPos + 96, leftPos + 12 + 100 * wind / steps, topPos + 102, 0xffaa7447);
		VanillaPanels.fitted(graphics, font, BallistaRuntime.text("winding_count", wind, steps, d.getIntOr("ammunition", 0)), leftPos + 122, topPos + 94, imageWidth - 134, 0xff303030, mx, my);
		VanillaPanels.fitted(graphics, font, BallistaRuntime.text("reach", d.getIntOr("minimum_range", 3), d.getIntOr("range", 24)), leftPos + 12, topPos + 193, imageWidth - 24, 0xff303030, mx, my);
	}

	private Component observedDetails() {
		CompoundTag d = data();
		if (d.isEmpty()) return ActionStatus.text("reason.unobserved");
		// A non-empty `message` replaces the state key in the details text; otherwise the state is
		// used, defaulting to "authority" as in the render pass.
		String state = d.getStringOr("message", "");
		if (state.isEmpty()) state = d.getStringOr("state", "authority");
		int steps = Math.max(1, d.getIntOr("steps", 3));
		int wind = Math.clamp(d.getIntOr("wind", 0), 0, steps);
		MutableComponent side = Component.translatable("redstone.braritec_rpg.side." + d.getStringOr("facing", "north"));
		return BallistaRuntime.text(state).copy().append("\n").append(BallistaRuntime.text("sight", side, d.getIntOr("yaw", 0), d.getIntOr("pitch", 0))).append("\n")
				.append(BallistaRuntime.text("winding_count", wind, steps, d.getIntOr("ammunition", 0))).append("\n")
				.append(BallistaRuntime.text("reach", d.getIntOr("minimum_range", 3), d.getIntOr("range", 24))).append("\n")
				.append(BallistaRuntime.text("drive_help", d.getIntOr("drive_cost", 2))).append("\n\n")
				.append(BallistaRuntime.text("fire_help"));
	}

	@Override
	public Component getNarrationMessage() {
		// Narration reads the title and then the same multi-line summary that the Details button
		// opens.
		return title.copy().append(". ").append(observedDetails());
	}
}
