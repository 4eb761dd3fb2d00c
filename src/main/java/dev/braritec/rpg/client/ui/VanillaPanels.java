/*
 * Static drawing helpers shared by the screens: framed panels, slot frames, segmented progress
 * bars, centered and clipped text, and observation cards, all drawn through a
 * GuiGraphicsExtractor. Text that does not fit is cut with an ellipsis, and the clipping helpers
 * and the card pass the full content to tooltip, which queues it for the next frame at a position
 * inside the screen. workspaceLines darkens grey and white text so it stays readable on the light
 * card fill. document joins an item's name and lore into one multi-line component.
 */
package dev.braritec.rpg.client.ui;

import dev.braritec.rpg.industry.ui.ActionStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;

import org.joml.Vector2i;

public final class VanillaPanels {
    private VanillaPanels() {}

    public static Component document(ItemStack descriptor) {
        // An empty stack yields the shared unobserved status text instead of a blank name.
        if (descriptor.isEmpty()) return ActionStatus.text("reason.unobserved");
        // The hover name is copied before lore is appended, so the stack's own name component is
        // not changed; each lore line follows a newline.
        MutableComponent body = descriptor.getHoverName().copy();
        for (Component line : descriptor.getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines()) {
            body.append("\n").append(line);
        }
        return body;
    }

    /// Shows the tooltip of a hovered widget, or of a keyboard-focused widget while no other visible widget is under
    /// the pointer.
    public static boolean tooltipActive(AbstractWidget widget, int mouseX, int mouseY) {
        // A hovered widget always shows its tooltip; focus counts only when the last input came
        // from the keyboard, and with no screen open the result is false.
        if (widget.isHovered()) return true;
        Minecraft mc = Minecraft.getInstance();
        return widget.isFocused()
                && mc.getLastInputType().isKeyboard()
                && mc.gui.screen() != null
                && mc.gui.screen().children().stream()
                        .noneMatch(child -> child != widget && child instanceof AbstractWidget other
                                && other.visible && other.isMouseOver(mouseX, mouseY));
    }

    /// Wraps the content to fit the screen, widening the wrap before cutting rows off behind a details marker, and
    /// places the tooltip beside the pointer inside the screen.
    public static void tooltip(GuiGraphicsExtractor g, Font font, Component content, int mouseX, int mouseY) {
        // The wrap starts at 300, shrunk to the screen width less 24 but never below 32; maximum
        // is the screen width less 24, or width if that is larger.
        int width = Math.max(32, Math.min(300, g.guiWidth() - 24));
        int maximum = Math.max(width, g.guiWidth() - 24);
        List<FormattedCharSequence> lines = font.split(content, width);
        // Each row takes lineHeight + 2, plus 12 of padding; while that exceeds the screen height
        // less 12, the wrap widens by 32 up to maximum. Example: guiWidth 500 gives width 300 and
        // maximum 476, so the wrap may grow through 332, 364 … 460 and then 476.
        while (lines.size() * (font.lineHeight + 2) + 12 > g.guiHeight() - 12 && width < maximum) {
            width = Math.min(maximum, width + 32);
            lines = font.split(content, width);
        }
        // Rows that fit within the screen height less 24, never fewer than 2, so one text row and
        // the marker always remain; guiHeight 240 with lineHeight 9 gives 216 / 11 = 19.
        int capacity = Math.max(2, (g.guiHeight() - 24) / (font.lineHeight + 2));
        if (lines.size() > capacity) {
            // Keeps capacity - 1 rows and adds the details marker, so the list ends up exactly
            // capacity rows long.
            var bounded = new ArrayList<>(lines.subList(0, capacity - 1));
            bounded.add(Component.literal("… ")
                    .append(Component.translatable("forging.braritec_rpg.details"))
                    .getVisualOrderText());
            lines = bounded;
        }
        int canvasWidth = g.guiWidth();
        int canvasHeight = g.guiHeight();
        int measuredWidth = lines.stream()
                .mapToInt(font::width)
                .max()
                .orElse(0);
        int measuredHeight = lines.size() * (font.lineHeight + 2) + 10;
        // The position uses the captured mouseX and mouseY rather than the positioner's pointer
        // arguments: 12 right and 12 above the pointer, at least 8 from the top and left and
        // leaving 12 at the far edges. The measured size is a floor for w and h. Math.max(8, …)
        // keeps the clamp bounds ordered on tiny screens, where Math.clamp would otherwise throw.
        g.setTooltipForNextFrame(font, lines, (screenW, screenH, mx, my, w, h) -> new Vector2i(
                Math.clamp(mouseX + 12, 8, Math.max(8, canvasWidth - Math.max(w, measuredWidth) - 12)),
                Math.clamp(mouseY - 12, 8, Math.max(8, canvasHeight - Math.max(h, measuredHeight) - 12))),
                mouseX, mouseY, true);
    }

    public static void panel(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        // Areas under 6 in either direction draw nothing; 96 or more in both directions use the
        // frame sprite, and anything in between is built from fills.
        if (w < 6 || h < 6) return;
        if (w >= 96 && h >= 96) {
            g.blitSprite(RenderPipelines.GUI_TEXTURED, Identifier.fromNamespaceAndPath(
                    "braritec_rpg", "function/frame"), x, y, w, h);
            return;
        }
        // Two overlapping dark rectangles, each inset by one on a different axis, form an outline
        // with cut corners. The grey body, the white top and left bevel and the dark bottom and
        // right bevel are layered inside in that order, each fill overwriting the earlier ones.
        g.fill(x + 1, y, x + w - 1, y + h, 0xff101010);
        g.fill(x, y + 1, x + w, y + h - 1, 0xff101010);
        g.fill(x + 2, y + 1, x + w - 2, y + h - 1, 0xffc6c6c6);
        g.fill(x + 1, y + 2, x + w - 1, y + h - 2, 0xffc6c6c6);
        g.fill(x + 2, y + 1, x + w - 2, y + 3, 0xffffffff);
        g.fill(x + 1, y + 2, x + 3, y + h - 2, 0xffffffff);
        g.fill(x + 3, y + h - 3, x + w - 2, y + h - 1, 0xff555555);
        g.fill(x + w - 3, y + 3, x + w - 1, y + h - 2, 0xff555555);
    }

    public static void slot(GuiGraphicsExtractor g, int x, int y) {
        // Uses the standard 18-pixel slot.
        slot(g, x, y, 18);
    }

    /// Draws the workspace panel sprite; nothing is drawn for an empty area.
    public static void workspacePanel(GuiGraphicsExtractor g, int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) return;
        g.blitSprite(RenderPipelines.GUI_TEXTURED, Identifier.fromNamespaceAndPath(
                "braritec_rpg", "panel"), x, y, width, height);
    }

    public static void slot(GuiGraphicsExtractor g, int x, int y, int size) {
        // Any size other than 18 draws the same frame scaled to size: a grey square with a
        // one-pixel dark top and left edge and a white bottom and right edge.
        if (size != 18) {
            g.fill(x, y, x + size, y + size, 0xff8b8b8b);
            g.fill(x, y, x + size, y + 1, 0xff555555);
            g.fill(x, y, x + 1, y + size, 0xff555555);
            g.fill(x + 1, y + size - 1, x + size, y + size, 0xffffffff);
            g.fill(x + size - 1, y + 1, x + size, y + size, 0xffffffff);
            return;
        }
        g.fill(x, y, x + 18, y + 18, 0xff8b8b8b);
        g.fill(x, y, x + 18, y + 1, 0xff555555);
        g.fill(x, y, x + 1, y + 18, 0xff555555);
        g.fill(x + 1, y + 17, x + 18, y + 18, 0xffffffff);
        g.fill(x + 17, y + 1, x + 18, y + 18, 0xffffffff);
    }

    public static void centered(GuiGraphicsExtractor g, Font font, Component text, int x, int y, int color) {
        // Subtracts half the measured width so the text's midpoint lands on x; integer division
        // puts odd widths half a pixel right.
        g.text(font, text, x - font.width(text) / 2, y, color, false);
    }

    public static void centered(GuiGraphicsExtractor g, Font font, String text, int x, int y, int color) {
        g.text(font, text, x - font.width(text) / 2, y, color, false);
    }

    public static void centered(GuiGraphicsExtractor g, Font font, FormattedCharSequence text, int x, int y, int color) {
        g.text(font, text, x - font.width(text) / 2, y, color, false);
    }

    public static void modeRow(GuiGraphicsExtractor g, Font font, Component label, Component reason,
            String mark, int x, int y, int width, int mx, int my) {
        // The dark background spans y - 2 to y + 21 with the light fill one pixel inside, giving a
        // bordered row two text lines tall. The mark sits at the left, the label 29 in on the
        // first line and the reason on the second; each is clipped with a hover tooltip.
        g.fill(x, y - 2, x + width, y + 21, 0xff555555);
        g.fill(x + 1, y - 1, x + width - 1, y + 20, 0xffe8ddb5);
        g.text(font, mark, x + 5, y, 0xff303030, false);
        fitted(g, font, label, x + 29, y, width - 35, 0xff303030, mx, my);
        fitted(g, font, reason, x + 6, y + 10, width - 12, 0xff505050, mx, my);
    }

    public static void stepProgress(GuiGraphicsExtractor g, int x, int y, int width, int steps, long progress) {
        // Draws between 1 and 32 segments; progress is limited to 0..steps, or 0..1 when steps is
        // not positive.
        int count = Math.clamp(steps, 1, 32);
        long completed = Math.clamp(progress, 0, Math.max(1, steps));
        for (int n = 0; n < count; n++) {
            // Segment edges come from integer division of the running offset, so rounding
            // leftovers spread across segments; b ends one short to leave a gap.
            int a = x + n * width / count;
            int b = x + (n + 1) * width / count - 1;
            // A segment is full once completed/steps covers (n + 1)/count, compared by
            // cross-multiplying in long. Example: steps 64, count 32, completed 10 fills segments
            // 0–4, since 5 * 64 = 320 <= 10 * 32 = 320 but 6 * 64 = 384 > 320.
            boolean full = (long) (n + 1) * Math.max(1, steps) <= completed * count;
            g.fill(a, y, b, y + 7, 0xff555555);
            g.fill(a + 1, y + 1, b - 1, y + 6, full ? 0xff9c713f : 0xffc6c6c6);
            if (full) g.fill(a + 2, y + 1, b - 2, y + 2, 0xffffffff);
        }
    }

    /**
     * Wraps at width (at least 1), then wraps each line in a sequence that rewrites styles as its
     * characters are replayed. Text colored 0xaaaaaa or 0xffffff becomes 0xff303030; other colors
     * and uncolored text keep their style. The recoloring runs on each read.
     */
    public static List<FormattedCharSequence> workspaceLines(Font font, Component content, int width) {
        return font.split(content, Math.max(1, width)).stream()
                .<FormattedCharSequence>map(sequence -> sink -> sequence.accept((index, style, codePoint) -> {
                    TextColor color = style.getColor();
                    Style readable = color != null && (color.getValue() == 0xaaaaaa || color.getValue() == 0xffffff)
                            ? style.withColor(0xff303030)
                            : style;
                    return sink.accept(index, readable, codePoint);
                }))
                .toList();
    }

    /// Renders a compact card with a mark and the content cut to fit; the full content shows as a tooltip on hover.
    public static void observationCard(GuiGraphicsExtractor g, Font font, Component content, String mark,
            int x, int y, int width, int height, int mouseX, int mouseY) {
        // Cards under 32 wide or 18 tall draw nothing.
        if (width < 32 || height < 18) return;
        g.fill(x, y, x + width, y + height, 0xff555555);
        g.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xffe8ddb5);
        g.fill(x + 1, y + 1, x + 3, y + height - 1, 0xff493819);
        g.text(font, mark, x + 7, y + 6, 0xff303030, false);
        var lines = workspaceLines(font, content, Math.max(1, width - 34));
        // Rows that fit in the height less 10, never fewer than 1; height 40 with lineHeight 9
        // gives 3 rows.
        int count = Math.max(1, (height - 10) / font.lineHeight);
        for (int n = 0; n < Math.min(count, lines.size()); n++) {
            g.text(font, lines.get(n), x + 28, y + 5 + n * font.lineHeight, 0xff303030, false);
        }
        // An ellipsis near the bottom-right corner signals that rows were dropped.
        if (lines.size() > count) {
            g.text(font, "…", x + width - 13, y + height - font.lineHeight - 2, 0xff505050, false);
        }
        // Hovering anywhere on the card shows the complete content, whether or not it was cut.
        if (mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height) {
            tooltip(g, font, content, mouseX, mouseY);
        }
    }

    public static Component fitted(Font font, Component text, int width) {
        // Text within width is returned unchanged. Otherwise the plain prefix that fits beside an
        // ellipsis is kept, and only the root style is reapplied, so styles on sibling parts do
        // not carry over.
        if (font.width(text) <= width) return text;
        return Component.literal(font.plainSubstrByWidth(text.getString(), Math.max(1, width - font.width("…"))) + "…")
                .withStyle(text.getStyle());
    }

    public static void fitted(GuiGraphicsExtractor g, Font font, Component text, int x, int y,
            int width, int color, int mouseX, int mouseY) {
        String full = text.getString();
        // Clipping is decided on the styled width, but the cut is made on the plain string, which
        // is drawn in the given color. The tooltip with the full styled text appears only when the
        // text was clipped and the pointer lies within the row's width and line height.
        boolean clipped = font.width(text) > width;
        String shown = clipped ? font.plainSubstrByWidth(full, Math.max(1, width - font.width("…"))) + "…" : full;
        g.text(font, shown, x, y, color, false);
        if (clipped && mouseX >= x && mouseX < x + width
                && mouseY >= y && mouseY < y + font.lineHeight) {
            tooltip(g, font, text, mouseX, mouseY);
        }
    }
}
