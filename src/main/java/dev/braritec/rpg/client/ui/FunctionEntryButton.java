/*
 * Paints a framed menu entry with an item icon or a texture, the item's name and, under it, the
 * first lore line, each cut to fit the width. bind loads an item stack. It stores the name as the
 * message, keeps the first lore line as the visible state, and joins the name with all lore lines
 * into the full tooltip. Narration and painting read these values.
 */
package dev.braritec.rpg.client.ui;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;

/** A large, self-painted menu choice with an independently fitted title and state. */
public final class FunctionEntryButton extends Button {
    private Component completeHelp = Component.empty();
    private Component visibleState = Component.empty();
    private ItemStack icon = ItemStack.EMPTY;
    private boolean selected;
    private Identifier pictogram;

    public FunctionEntryButton(OnPress action) { super(0, 0, 100, 24, Component.empty(), action, DEFAULT_NARRATION); }

    public void pictogram(Identifier resource) { pictogram = resource; }

    /**
     * The stack is copied, so later changes to the caller's stack do not alter what is drawn.
     */
    public void bind(ItemStack stack, boolean chosen) {
        icon = stack.copy(); selected = chosen; setMessage(stack.getHoverName());
        List<Component> lore = stack.getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines();
        visibleState = lore.isEmpty() ? Component.empty() : lore.getFirst();
        MutableComponent help = stack.getHoverName().copy();
        for (Component line : lore) help.append("\n").append(line);
        completeHelp = help; setTooltip(Tooltip.create(help));
    }

    @Override protected void extractTooltipForNextRenderPass(GuiGraphicsExtractor g, int mx, int my) {
        // Without an icon the standard tooltip shows. With one, the full help is drawn through
        // VanillaPanels whenever it reports the tooltip as active.
        if (icon.isEmpty()) super.extractTooltipForNextRenderPass(g, mx, my);
        else if (VanillaPanels.tooltipActive(this, mx, my)) VanillaPanels.tooltip(g, Minecraft.getInstance().font, completeHelp, mx, my);
    }

    @Override protected MutableComponent createNarrationMessage() {
        return Component.translatable("gui.narrate.button", selected
                ? Component.translatable("function.braritec_rpg.selected", getMessage()) : getMessage())
                .append(". ").append(visibleState);
    }

    @Override protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float dt) {
        int x = getX(), y = getY(), w = getWidth(), h = getHeight();
        VanillaPanels.panel(g, x, y, w, h);
        // Selected entries keep a tinted fill and left stripe even without hover, in green tones
        // rather than the hover colours.
        if (isHoveredOrFocused() || selected) {
            g.fill(x + 3, y + 3, x + w - 3, y + h - 3,
                    selected ? 0xFFB5C6BF : 0xFFDCDCDC);
            g.fill(x + 2, y + 2, x + 4, y + h - 2,
                    selected ? 0xFF205522 : 0xFF493819);
        }
        Font font = Minecraft.getInstance().font;
        if (pictogram == null) g.fakeItem(icon, x + 6, y + (h - 16) / 2);
        else { int pictogramTop = y + (h - 16) / 2;
            g.blit(pictogram, x + 6, pictogramTop,
                    x + 22, pictogramTop + 16, 0f, 1f, 0f, 1f); }
        // Selection reserves 14 more pixels for the ▶ marker. A 100-wide selected entry leaves 52
        // pixels, and a name longer than that is re-cut to 44 and ends in an ellipsis. Math.max
        // keeps every cut at least 8.
        int available = w - (selected ? 48 : 34); String name = getMessage().getString();
        String fit = font.plainSubstrByWidth(name, Math.max(8, available));
        if (!fit.equals(name)) fit = font.plainSubstrByWidth(name, Math.max(8, available - 8)) + "…";
        // Without a state line the name is centred, at y + 8 for the default height of 24.
        // Otherwise it sits at y + 4 with the state at y + 14.
        int nameY = visibleState.getString().isBlank() ? y + (h - 8) / 2 : y + 4;
        g.text(font, fit, x + 27, nameY, active ? 0xFF303030 : 0xFF505050, false);
        if (!visibleState.getString().isBlank()) {
            // Line breaks are flattened because the state is drawn as one line.
            String state = visibleState.getString().replace('\n', ' ');
            String shortState = font.plainSubstrByWidth(state, Math.max(8, available));
            if (!shortState.equals(state)) shortState = font.plainSubstrByWidth(state, Math.max(8, available - 8)) + "…";
            g.text(font, shortState, x + 27, y + 14, 0xFF505050, false);
        }
        if (selected) g.text(font, "▶", x + w - 13, y + (h - 8) / 2, 0xFF303030, false);
    }
}
