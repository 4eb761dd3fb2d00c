/*
 * Shared helpers for the creation screens. They draw the framed background, build a "details"
 * button that opens a ContextDetailsScreen with a full explanation, and fit a one-line summary of
 * that explanation into the button's label, with the full text kept as the tooltip.
 */
package dev.braritec.rpg.client.help;

import dev.braritec.rpg.building.community.CreationRuntime;
import dev.braritec.rpg.client.ui.ContextDetailsScreen;
import dev.braritec.rpg.client.ui.VanillaPanels;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class CreationNotice
{
  static void background(final GuiGraphicsExtractor g, final int width, final int height)
  {
    VanillaPanels.panel(g, 4, 4, width - 8, height - 8);
    g.fill(8, 8, width - 8, height - 8, 0xFF17_221C);
  }

  static Button button(final Screen parent, final int x, final int y, final int width, final Supplier<Component> explanation)
  {
    // The supplier is called at click time, so the details screen shows the explanation as it
    // stands then, not as it was when the button was built.
    return Button.builder(CreationRuntime.text("details"), b -> Minecraft.getInstance().setScreenAndShow(new ContextDetailsScreen(parent, CreationRuntime.text("details"), explanation.get()))).bounds(x, y, width, 20).build();
  }

  static void update(final Button button, final Font font, final Component body)
  {
    final String line = body.getString().replace('\n', ' ');
    final String suffix = " · " + CreationRuntime.text("details").getString();
    // Newlines are flattened, then the text is cut to the button width minus the suffix and 16 px
    // of padding, never below 20 px. Example: a 200 px button with a 40 px suffix leaves 144 px
    // for text.
    button.setMessage(Component.literal(font.plainSubstrByWidth(line, Math.max(20, button.getWidth() - font.width(suffix) - 16)) + suffix));
    button.setTooltip(Tooltip.create(body));
  }

  private CreationNotice() {}
}
