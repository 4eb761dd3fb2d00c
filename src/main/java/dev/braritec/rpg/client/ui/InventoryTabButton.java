/*
 * A compact 20x14 button that draws the standard button sprite with its item icon shrunk and
 * centred on top, shows its label as a tooltip, and narrates that label through the shared button
 * narration key.
 */
package dev.braritec.rpg.client.ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class InventoryTabButton extends Button {
	private final ItemStack icon;
	private final Component accessibleName;
	public InventoryTabButton(Item item, Component name, Button.OnPress action) {
		// The button is built at 0,0, so the caller must move it into place.
		super(0, 0, 20, 14, name, action, Button.DEFAULT_NARRATION);
		icon = new ItemStack(item);
		accessibleName = name;
		setTooltip(Tooltip.create(name));
	}
	@Override protected MutableComponent createNarrationMessage() { return Component.translatable("gui.narrate.button", accessibleName); }
	@Override protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
		extractDefaultSprite(g);
		g.pose().pushMatrix();
		// A 16-pixel item at 0.75 scale covers 12 pixels, so the offset (size - 12) / 2 centres
		// it: 4 across and 1 down on this button.
		g.pose().translate(getX() + (getWidth() - 12.0F) / 2.0F, getY() + (getHeight() - 12.0F) / 2.0F);
		g.pose().scale(0.75F, 0.75F);
		g.item(icon, 0, 0);
		g.pose().popMatrix();
	}
}
