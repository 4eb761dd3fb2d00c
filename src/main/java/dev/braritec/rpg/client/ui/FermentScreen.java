/*
 * Draws the client screen of a fermentation machine shown through a chest menu. All machine state
 * comes from the custom data tag on the item in menu slot 9. That tag drives the status text, the
 * recipe preview, the progress bar, button states, tooltips and narration, and it is re-read on
 * every tick and frame. init chooses a compact or full layout from the fitted image size, then
 * places the slots and buttons to match. The previous, next and toggle buttons call send with 18,
 * 19 and 20.
 */
package dev.braritec.rpg.client.ui;

import dev.braritec.rpg.client.help.HelpReaderScreen;
import dev.braritec.rpg.industry.ferment.FermentRuntime;
import dev.braritec.rpg.industry.ui.ActionStatus;
import dev.braritec.rpg.industry.ui.ProcessPresentation;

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
import net.minecraft.world.item.component.CustomData;

public final class FermentScreen extends FittedFunctionScreen {
	private Button toggle, previous, next;
	/**
	 * Set in init and read by inventoryTop and inventory, so it must be assigned before
	 * inventory() places any slot.
	 */
	private boolean compact;

	public FermentScreen(ChestMenu menu, Inventory inventory, Component title) {
		super(menu, inventory, title);
	}

	@Override
	protected int preferredWidth() {
		return 420;
	}

	@Override
 	protected int preferredHeight() {
 		return 330;
 	}
	@Override
	protected int minimumCanvasWidth() {
		return 440;
	}

	@Override
	protected int minimumCanvasHeight() {
		return 356;
	}


	@Override
	protected int inventoryTop() {
		// The compact layout pins the player inventory at y 106 whatever the inherited placement
		// would be.
		return this.compact ? 106 : super.inventoryTop();
	}

	@Override
	protected void inventory() {
		if (!this.compact) {
			super.inventory();
			return;
		}
		// Nine columns of 16 px make a 144 px grid centred in the panel, e.g. imageWidth 300 gives
		// x 78.
		final int x = (this.imageWidth - 144) / 2;
		this.inventoryLabelX = x;
		this.inventoryLabelY = 95;
		// n 0 to 26 fill three rows at y 106, 122 and 138, and n 27 to 35 form the hotbar at 160
		// (106 + 54). The menu indices used are 27 + n.
		for (int n = 0; n < 36; n++)
			this.slot(27 + n, x + n % 9 * 16, 106 + (n < 27 ? n / 9 * 16 : 54));
	}

	// The machine state is mirrored into the custom data of the item in slot 9.
	private CompoundTag reading() {
		// A missing component yields an empty tag, which every caller treats as the machine not
		// being observed.
		return this.menu.getSlot(9).getItem()
 				.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
	}

	private Component status(final CompoundTag data) {
		// Reads the state with a default of "ingredients". The state string itself is the text key
		// unless the machine is working on a named recipe.
		final String state = data.getStringOr("state", "ingredients"), active = data.getStringOr("active_recipe", "");
		return state.equals("working") && !active.isEmpty()
				? FermentRuntime.text("working_recipe", Component.translatable("item.braritec_rpg." + active))
				: FermentRuntime.text(state);
	}

	private Component preview(final CompoundTag data) {
		// With no "recipe" entry the preview falls back to pickled_roots.
		return FermentRuntime.text("preview",
				FermentRuntime.text("recipe." + data.getStringOr("recipe", "pickled_roots")));
	}

	@Override
	protected void init() {
		super.init();
		// Either dimension being small switches layouts, e.g. 420x300 is compact because 300 <
		// 310.
		this.compact = this.imageHeight < 310 || this.imageWidth < 400;
		this.inventory();
		// Slots 0 to 2 sit at x 16, 36, 56 (y 50) when compact, or at x 44, 72, 100 (y 84)
		// otherwise.
		for (int i = 0; i < 3; i++)
			this.slot(i, (this.compact ? 16 : 44) + i * (this.compact ? 20 : 28), this.compact ? 50 : 84);
		// Slots 4 to 8 start at x 144 with a 20 px step when compact, or at x 208 with a 28 px
		// step otherwise.
		for (int i = 0; i < 5; i++)
			this.slot(4 + i, (this.compact ? 144 : 208) + i * (this.compact ? 20 : 28), this.compact ? 50 : 84);
		this.addRenderableWidget(Button
 				.builder(Component.translatable("forging.braritec_rpg.details"),
 						b -> this.minecraft.setScreenAndShow(
 								new ContextDetailsScreen(this, this.title, this.observedDetails(), true)))
 				.bounds(this.leftPos + this.imageWidth - 96, this.topPos + 7, 84, 18).build());
		// All bottom buttons share one row 24 px above the panel's lower edge.
		final int y = this.topPos + this.imageHeight - 24;
		// Narration re-reads the tag each time, so it announces the recipe preview current at that
		// moment.
		this.previous = this.addRenderableWidget(Button.builder(Component.literal("‹"), b -> this.send(18, 0))
				.createNarration(b -> FermentRuntime.text("previous").append(". ").append(this.preview(this.reading())))
				.bounds(this.leftPos + 10, y, this.compact ? 20 : 30, 20).build());
		this.next = this.addRenderableWidget(Button.builder(Component.literal("›"), b -> this.send(19, 0))
				.createNarration(b -> FermentRuntime.text("next").append(". ").append(this.preview(this.reading())))
				.bounds(this.leftPos + (this.compact ? 34 : 44), y, this.compact ? 20 : 30, 20).build());
		// This label is only a placeholder, because containerTick replaces it every tick with
		// pause or resume text.
		this.toggle = this.addRenderableWidget(
 				Button.builder(FermentRuntime.text("toggle_running"), b -> this.send(20, 0))
 						.bounds(this.leftPos + (this.compact ? 60 : 82), y, this.compact ? 70 : 100, 20).build());
		this.addRenderableWidget(Button
 				.builder(FermentRuntime.text("help"), b -> HelpReaderScreen.openTopic(this,
 						reading().getStringOr("help_topic", "maturation")))
 				.bounds(this.leftPos + (this.compact ? 138 : 190), y, this.compact ? 62 : 100, 20).build());
		// Done takes the remaining width and ends 10 px from the right edge, e.g. a full layout
		// 420 wide gives 112 px starting at 298.
		this.addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> this.onClose()).bounds(
				this.leftPos + (this.compact ? 208 : 298), y, this.imageWidth - (this.compact ? 218 : 308), 20).build());

	}

	private Component observedDetails() {
		final CompoundTag data = this.reading();
		if (data.isEmpty())
			return ActionStatus.text("reason.unobserved");
		// Tick values are divided by 20 to show seconds. A duration of 0 picks the loaded_only
		// text instead of progress.
		return this.status(data).copy().append("\n\n").append(this.preview(data)).append("\n")
				.append(FermentRuntime.text("time", data.getIntOr("preview_ticks", 2400) / 20)).append("\n").append(
						FermentRuntime.text(data.getIntOr("duration", 0) > 0 ? "progress" : "loaded_only",
								data.getIntOr("progress", 0) / 20, data.getIntOr("duration", 0) / 20))
 				.append("\n\n").append(FermentRuntime.text("close_help"));

	}

	@Override
	public Component getNarrationMessage() {
		return this.title.copy().append(". ").append(this.observedDetails());
	}

	@Override
	protected void containerTick() {
		// The buttons are dereferenced below, so nothing runs until init has created them.
		if (this.toggle == null)
			return;
		final CompoundTag data = this.reading();
		final boolean hasData = !data.isEmpty();
		// With no observed data, all three machine controls are disabled together.
		this.toggle.active = this.next.active = this.previous.active = hasData;
		// A missing "enabled" flag counts as running, so the button offers to pause.
		this.toggle.setMessage(ProcessPresentation.text(
				data.getBooleanOr("enabled", true) ? "pause_action" : "resume_action"));
		// preview_ticks defaults to 2400 here (120 s), as in observedDetails.
		final MutableComponent recipe = FermentRuntime
				.text("recipe." + data.getStringOr("recipe", "pickled_roots"))
				.append("\n")
 				.append(FermentRuntime.text("time", data.getIntOr("preview_ticks", 2400) / 20));
		this.previous.setTooltip(Tooltip.create(FermentRuntime.text("previous").append("\n").append(recipe)));
		this.next.setTooltip(Tooltip.create(FermentRuntime.text("next").append("\n").append(recipe)));
		this.toggle.setTooltip(Tooltip.create(
				ProcessPresentation.text("pause_consequence").copy().append("\n")
				.append(FermentRuntime.text("progress", data.getIntOr("progress", 0) / 20,
						data.getIntOr("duration", 0) / 20))));
	}

	@Override
	public void extractBackground(final GuiGraphicsExtractor g, final int mx, final int my, final float dt) {
		super.extractBackground(g, mx, my, dt);
		VanillaPanels.panel(g, this.leftPos, this.topPos, this.imageWidth, this.imageHeight);
		// The content band runs from y 32 down to 16 px above wherever inventoryTop places the
		// inventory in the current layout.
		g.fill(this.leftPos + 10, this.topPos + 32, this.leftPos + this.imageWidth - 10,
				this.topPos + this.inventoryTop() - 16, -1516107);
		// Slots with a negative x get no frame drawn.
		for (final var slot : this.menu.slots)
			if (slot.x >= 0)
				VanillaPanels.slot(g, this.leftPos + slot.x - 1, this.topPos + slot.y - 1);
	}

	@Override
	protected void extractLabels(final GuiGraphicsExtractor g, final int mx, final int my) {
		// The title may use the panel width minus 116 px, which keeps it clear of the 84 px
		// details button. Mouse coordinates are made panel-relative.
		VanillaPanels.fitted(g, this.font, this.title, 12, 12, this.imageWidth - 116, -13619152, mx - this.leftPos,
 				my - this.topPos);
		// The compact layout has no room for the inventory label, so it is drawn only in the full
		// layout.
		if (!this.compact)
			g.text(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, -13619152,
 					false);
	}

	private void line(final GuiGraphicsExtractor g, final Component text, final int y) {
		g.text(this.font, text, this.leftPos + 16, this.topPos + y, -13619152, false);
	}

	@Override
	public void extractRenderState(final GuiGraphicsExtractor g, final int mx, final int my, final float dt) {
		super.extractRenderState(g, mx, my, dt);
		final CompoundTag data = this.reading();
		// With an empty tag, only the unobserved message is drawn.
		if (data.isEmpty()) {
			VanillaPanels.fitted(g, this.font, ActionStatus.text("reason.unobserved"), this.leftPos + 12,
 					this.topPos + 30, this.imageWidth - 24, -13619152, mx, my);
			return;
		}
		if (this.compact) {
			// Status and preview each wrap to the panel width but show at most two lines.
			final List<FormattedCharSequence> status = this.font.split(this.status(data), this.imageWidth - 24);
			for (int i = 0; i < Math.min(2, status.size()); i++)
			g.text(this.font, status.get(i), this.leftPos + 12, this.topPos + 30 + i * 9, -13619152, false);
			final List<FormattedCharSequence> recipe = this.font.split(this.preview(data), this.imageWidth - 24);
			for (int i = 0; i < Math.min(2, recipe.size()); i++)
			g.text(this.font, recipe.get(i), this.leftPos + 12, this.topPos + 72 + i * 9, -13619152, false);
			g.text(this.font, Component.literal("→"), this.leftPos + 112, this.topPos + 54, -13619152, false);
			// Flooring the duration at 1 avoids dividing by zero when no duration is stored.
			final int duration = Math.max(1, data.getIntOr("duration", 0));
			// The product is computed as a long so large progress values cannot overflow. For
			// example, progress 1200, duration 2400 and width 300 give 1200 * 268 / 2400 = 134 px.
			final int filled = Math.clamp((long) data.getIntOr("progress", 0) * (this.imageWidth - 32) / duration, 0,
 					this.imageWidth - 32);
			g.fill(this.leftPos + 16, this.topPos + 25, this.leftPos + this.imageWidth - 16, this.topPos + 27,
					-11184811);
			g.fill(this.leftPos + 16, this.topPos + 25, this.leftPos + 16 + filled, this.topPos + 27, -6524609);
			return;
		}
		this.line(g, this.status(data), 42);
		final List<FormattedCharSequence> recipe = this.font.split(this.preview(data), this.imageWidth - 32);
		for (int i = 0; i < Math.min(2, recipe.size()); i++)
		g.text(this.font, recipe.get(i), this.leftPos + 16, this.topPos + 62 + i * 9, -13619152, false);
		g.text(this.font, Component.literal("→"), this.leftPos + 162, this.topPos + 88, -13619152, false);
		final int duration = Math.max(1, data.getIntOr("duration", 0));
		// The full layout has a fixed 300 px bar from x 44 to 344, e.g. progress 600 of 2400 fills
		// 75 px.
		final int filled = Math.clamp(data.getIntOr("progress", 0) * 300L / duration, 0, 300);
		g.fill(this.leftPos + 44, this.topPos + 114, this.leftPos + 344, this.topPos + 120, -11184811);
 		g.fill(this.leftPos + 44, this.topPos + 114, this.leftPos + 44 + filled, this.topPos + 120, -6524609);
 		this.line(g, FermentRuntime.text("time", data.getIntOr("preview_ticks", 2400) / 20), 135);
 		// Without a positive duration, only the loaded state is shown instead of progress seconds.
 		this.line(g, FermentRuntime.text(data.getIntOr("duration", 0) > 0 ? "progress" : "loaded_only",
 				data.getIntOr("progress", 0) / 20, data.getIntOr("duration", 0) / 20), 153);
 		this.line(g, FermentRuntime.text("close_help"), 171);

	}
}
