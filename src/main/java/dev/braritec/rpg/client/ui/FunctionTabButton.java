/*
 * A fixed-height (20) tab button that picks its sprite by asking the selection supplier on every
 * frame and outlines itself when hovered or focused. Its label is trimmed to the button width, and
 * the untrimmed text shows as a tooltip when trimming happened.
 */
package dev.braritec.rpg.client.ui;

import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** Tab button whose sprite follows the supplied selection state; a shortened label shows its full text as a tooltip. */
public final class FunctionTabButton extends Button {
	/**
	 * Queried on every draw rather than cached, so the sprite follows selection changes without
	 * any call into the button.
	 */
	private final BooleanSupplier chosen;

	public FunctionTabButton(int x, int y, int width, Component label, BooleanSupplier chosen, OnPress action) {
		super(x, y, width, 20, label, action, DEFAULT_NARRATION);
		this.chosen = chosen;
	}

	@Override
	protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float dt) {
		boolean selected = chosen.getAsBoolean();
		int x = getX();
		int y = getY();
		int width = getWidth();
		int height = getHeight();
		g.blitSprite(RenderPipelines.GUI_TEXTURED,
				Identifier.fromNamespaceAndPath("braritec_rpg", selected ? "tab_selected" : "tab"), x, y, width, height);
		if (isHoveredOrFocused())
			g.outline(x + 1, y + 1, width - 2, height - 2, active ? 0xFF493819 : 0xFF505050);
		Font font = Minecraft.getInstance().font;
		// Leaves 14 pixels of horizontal padding; Math.max keeps the fit width at 1 or more for
		// very narrow buttons.
		Component label = VanillaPanels.fitted(font, getMessage(), Math.max(1, width - 14));
		VanillaPanels.centered(g, font, label, x + width / 2, y + (height - font.lineHeight) / 2,
				active ? 0xFF303030 : 0xFF505050);
		// Inequality with the message means the label was trimmed, so only then is the full text
		// offered as a tooltip.
		if (!label.equals(getMessage()) && isHoveredOrFocused()) {
			g.setTooltipForNextFrame(getMessage(), mx, my);
		}
	}
}
