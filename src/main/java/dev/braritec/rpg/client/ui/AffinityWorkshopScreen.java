/*
 * Drives a linked-machine panel whose whole state is read from the chest menu's slots. Slot 20
 * shows whether a machine is observed (non-empty) and whether it is a switch (a comparator). Slots
 * 0–6 and 10–15 feed the filter and channel buttons or the recipe cards. Slots 18, 22 and 24 drive
 * the run/pause label, the status row and the next button. Three layouts share the screen: switch
 * buttons, recipe reference cards, or machine slots with the player inventory. containerTick polls
 * the slots and re-runs layout when the switch or observed state flips. Buttons report presses
 * through send with a slot index.
 */
package dev.braritec.rpg.client.ui;

import dev.braritec.rpg.industry.linked.LinkedCatalog;
import dev.braritec.rpg.industry.ui.ActionStatus;
import dev.braritec.rpg.industry.ui.FunctionMenus;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

/**Linked-machine panel: switch mode shows filter and channel buttons, otherwise the machine slots or a recipe reference.*/
public final class AffinityWorkshopScreen extends FittedFunctionScreen {
	/**
	 * Toggled by the recipes button; swaps the machine slots for recipe cards built from slots
	 * 10–15.
	 */
	private boolean reference;
	/**
	 * Last-seen switch and observed states; containerTick compares them with the live slots to
	 * know when layout must run again.
	 */
	private boolean switchMode;
	private boolean observedMode;
	private final FunctionEntryButton[] filters = new FunctionEntryButton[7];
	private final FunctionEntryButton[] channels = new FunctionEntryButton[6];
	private Button recipes;
	private Button next;
	private Button toggle;

	public AffinityWorkshopScreen(ChestMenu menu, Inventory inventory, Component title, FunctionMenus.Definition definition) {
		super(menu, inventory, title);
	}

	private ItemStack value(int slot) {
		return menu.getSlot(slot).getItem();
	}

	private boolean isSwitch() {
		return value(20).is(Items.COMPARATOR);
	}

	private boolean observed() {
		return !value(20).isEmpty();
	}

	@Override
	public boolean showsInventory() {
		return !reference && !isSwitch();
	}

	@Override
	protected void init() {
		super.init();
		// Splits the footer into four equal buttons. For a 328-wide panel this gives 76 per column
		// and 72-wide buttons at offsets 12, 88, 164 and 240.
		int buttonWidth = (imageWidth - 24) / 4;
		recipes = addRenderableWidget(Button.builder(FieldworkScreen.text("machine_reference"),
						button -> { reference = !reference; layout(); })
				.bounds(leftPos + 12, topPos + imageHeight - 27, buttonWidth - 4, 20).build());
		next = addRenderableWidget(Button.builder(FieldworkScreen.text("next_glyphs"),
						button -> send(24, 0))
				.bounds(leftPos + 12 + buttonWidth, topPos + imageHeight - 27, buttonWidth - 4, 20).build());
		toggle = addRenderableWidget(Button.builder(FieldworkScreen.text("run_pause"),
						button -> send(18, 0))
				.bounds(leftPos + 12 + buttonWidth * 2, topPos + imageHeight - 27, buttonWidth - 4, 20).build());
		addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
				.bounds(leftPos + 12 + buttonWidth * 3, topPos + imageHeight - 27, buttonWidth - 4, 20).build());
		int width = (imageWidth - 34) / 2;
		for (int i = 0; i < 7; i++) {
			int slot = i;
			FunctionEntryButton button = addRenderableWidget(new FunctionEntryButton(ignored -> send(slot, 0)));
			// Two-column grid: i % 2 picks the column and i / 2 the row, 29 apart, so button 5
			// sits in the right column on the third row.
			button.setPosition(leftPos + 12 + i % 2 * width, topPos + 55 + i / 2 * 29);
			button.setWidth(width - 4);
			// Buttons 0–5 take the icon of the affinity at the same index in
			// LinkedCatalog.AFFINITIES; button 6 uses the generic filter icon.
			button.pictogram(Identifier.fromNamespaceAndPath("braritec_rpg",
					"textures/gui/icons/linked/" + (i == 6 ? "filter"
							: "affinity_" + LinkedCatalog.AFFINITIES.get(i)) + ".png"));
			filters[i] = button;
		}
		for (int i = 0; i < 6; i++) {
			int slot = i;
			FunctionEntryButton button = addRenderableWidget(new FunctionEntryButton(ignored -> send(10 + slot, 0)));
			button.setPosition(leftPos + 12 + i % 2 * width, topPos + 191 + i / 2 * 29);
			button.setWidth(width - 4);
			channels[i] = button;
		}
		switchMode = isSwitch();
		observedMode = observed();
		layout();
	}

	private void layout() {
		// Parks every slot far off screen first, so only slots placed again below are visible;
		// extractBackground draws frames only for slots with non-negative x.
		for (Slot slot : menu.slots) slot(slot.index, -10_000, -10_000);
		if (showsInventory()) {
			inventory();
			if (observed()) {
				// Centres a 310-wide arrangement: three ingredient slots in a row, slot 3 below
				// the middle one, and slots 4–8 as the output row to the right.
				int left = (imageWidth - 310) / 2;
				for (int i = 0; i < 3; i++) slot(i, left + i * 23, 67);
				slot(3, left + 23, 103);
				for (int i = 4; i < 9; i++) slot(i, left + 170 + (i - 4) * 23, 76);
			}
		}
		for (FunctionEntryButton button : filters) button.visible = isSwitch();
		for (FunctionEntryButton button : channels) button.visible = isSwitch();
		recipes.visible = next.visible = !isSwitch();
		// Computed when layout runs and again every tick in containerTick, so slot 24 changes
		// are picked up.
		next.active = reference && !value(24).isEmpty();
	}

	@Override
	protected void containerTick() {
		if (!currentContext()) {
			onClose();
			return;
		}
		if (switchMode != isSwitch() || observedMode != observed()) {
			switchMode = isSwitch();
			observedMode = observed();
			layout();
		}
		// Reads the selected filter and channel indices from slot 20's custom data. The default -1
		// matches no button, so nothing is highlighted when a key is absent.
		CompoundTag tag = value(20).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		for (int i = 0; i < 7; i++) filters[i].bind(value(i), tag.getIntOr("forest_affinity_filter", -1) == i);
		for (int i = 0; i < 6; i++) channels[i].bind(value(10 + i), tag.getIntOr("forest_affinity_channel", -1) == i);
		recipes.active = observed();
		toggle.active = observed() && !value(18).isEmpty();
		next.active = reference && !value(24).isEmpty();
		// An empty slot 18 means no run/pause action, so the button shows the unobserved reason
		// and stays inactive.
		toggle.setMessage(value(18).isEmpty() ? ActionStatus.text("reason.unobserved") : value(18).getHoverName());
		toggle.setTooltip(Tooltip.create(toggle.getMessage()));
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		super.extractBackground(graphics, mouseX, mouseY, partialTick);
		VanillaPanels.panel(graphics, leftPos, topPos, imageWidth, imageHeight);
		graphics.fill(leftPos + 10, topPos + 35, leftPos + imageWidth - 10,
				topPos + (showsInventory() ? inventoryTop() - 17 : imageHeight - 48), 0xFFE8DDB5);
		for (Slot slot : menu.slots) {
			if (slot.x >= 0) VanillaPanels.slot(graphics, leftPos + slot.x - 1, topPos + slot.y - 1);
		}
	}

	@Override
	protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
		graphics.blitSprite(RenderPipelines.GUI_TEXTURED,
				Identifier.fromNamespaceAndPath("braritec_rpg", "function/machine"), 10, 5, 22, 22);
		graphics.text(font, title, 40, 10, 0xFF303030, false);
		if (showsInventory()) {
			graphics.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFF303030, false);
		}
	}

	@Override
	public Component getNarrationMessage() {
		return observed() ? super.getNarrationMessage()
				: title.copy().append(". ").append(ActionStatus.text("reason.unobserved"));
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		super.extractRenderState(graphics, mouseX, mouseY, partialTick);
		// Without an observed machine only the explanation is drawn; switch, reference and slot
		// views are all skipped.
		if (!observed()) {
			graphics.textWithWordWrap(font, ActionStatus.text("reason.unobserved"), leftPos + 14, topPos + 43,
					imageWidth - 28, 0xFF505050, false);
			return;
		}
		if (isSwitch()) {
			graphics.text(font, FieldworkScreen.text("affinity_filter"), leftPos + 12, topPos + 39, 0xFF303030, false);
			graphics.text(font, FieldworkScreen.text("signal_channel"), leftPos + 12, topPos + 176, 0xFF303030, false);
			return;
		}
		if (reference) {
			int width = (imageWidth - 24) / 2;
			// Recipe cards sit in two columns with rows 76 apart; empty slots leave their cell
			// blank.
			for (int i = 0; i < 6; i++) {
				ItemStack stack = value(10 + i);
				if (stack.isEmpty()) continue;
				int x = leftPos + 12 + i % 2 * width;
				int y = topPos + 45 + i / 2 * 76;
				VanillaPanels.panel(graphics, x, y, width - 5, 68);
				graphics.fakeItem(stack, x + 8, y + 8);
				graphics.text(font, font.plainSubstrByWidth(stack.getHoverName().getString(), width - 39),
						x + 29, y + 11, 0xFF303030, false);
				int line = y + 30;
				for (Component description : stack.getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines()) {
					// Lore lines start at y+30 and step by 10, and those at y+57 or lower are
					// dropped, so at most three lines (y+30, y+40, y+50) show per card.
					if (line < y + 57) graphics.text(font, font.plainSubstrByWidth(description.getString(), width - 20),
							x + 8, line, 0xFF505050, false);
					line += 10;
				}
				// The hover test uses the card rectangle, not the item icon, so pointing anywhere
				// on a card shows the item tooltip.
				if (mouseX >= x && mouseX < x + width - 5 && mouseY >= y && mouseY < y + 68) {
					graphics.setTooltipForNextFrame(font, stack, mouseX, mouseY);
				}
			}
			return;
		}
		int left = leftPos + (imageWidth - 310) / 2;
		graphics.text(font, FieldworkScreen.text("ingredients"), left, topPos + 51, 0xFF303030, false);
		graphics.text(font, "→", left + 109, topPos + 82, 0xFF493819, false);
		graphics.text(font, FieldworkScreen.text("output"), left + 170, topPos + 60, 0xFF303030, false);
		graphics.text(font, FieldworkScreen.text("fuel"), left + 48, topPos + 108, 0xFF303030, false);
		int y = topPos + 136;
		// Two status rows, 17 apart: slot 20 always draws its item, while slot 22 draws an icon
		// for barrier, blaze powder or glass bottle and falls back to the item otherwise.
		for (int slot : new int[] {20, 22}) {
			ItemStack stack = value(slot);
			String icon = slot == 22 ? stack.is(Items.BARRIER) ? "blocked"
					: stack.is(Items.BLAZE_POWDER) ? "ready"
					: stack.is(Items.GLASS_BOTTLE) ? "water" : null : null;
			if (icon == null) graphics.fakeItem(stack, leftPos + 14, y - 2);
			else graphics.blit(Identifier.fromNamespaceAndPath("braritec_rpg",
					"textures/gui/icons/linked/" + icon + ".png"), leftPos + 14, y - 2,
					leftPos + 30, y + 14, 0.0F, 1.0F, 0.0F, 1.0F);
			// An empty slot reads as unobserved; the name is cut to fit beside the 38-pixel icon
			// column.
			Component text = stack.isEmpty() ? ActionStatus.text("reason.unobserved") : stack.getHoverName();
			graphics.text(font, font.plainSubstrByWidth(text.getString(), imageWidth - 52), leftPos + 38, y,
					0xFF303030, false);
			y += 17;
		}
	}
}
