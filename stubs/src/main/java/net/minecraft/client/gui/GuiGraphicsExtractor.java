// Stand-in for Minecraft's GuiGraphicsExtractor: records the texts, boxes, sprites and items drawn, in order.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.MapRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class GuiGraphicsExtractor {
    private final int guiWidth;
    private final int guiHeight;
    private final List<String> drawn = new ArrayList<>();
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final GuiRenderState guiRenderState = new GuiRenderState();

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public List<String> drawn() {
        return drawn;
    }

    public GuiRenderState guiRenderState() {
        return guiRenderState;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    private int px(int x, int y) {
        return Math.round(pose.m00() * x + pose.m10() * y + pose.m20());
    }

    private int py(int x, int y) {
        return Math.round(pose.m01() * x + pose.m11() * y + pose.m21());
    }

    public void text(Font font, String text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text != null && !text.isEmpty()) {
            // Color and shadow are not recorded, only the position and the text, while Minecraft
            // draws with both.
            drawn.add("text " + px(x, y) + "," + py(x, y) + " " + text);
        }
    }

    public void text(Font font, Component text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        if (text != null) {
            text(font, standin.host.Printed.text(text), x, y, color, shadow);
        }
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        text(font, Font.plain(text), x, y, color, shadow);
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color);
    }

    public void centeredText(Font font, FormattedCharSequence text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color);
    }

    public void textWithWordWrap(Font font, FormattedText text, int x, int y, int width, int color) {
        textWithWordWrap(font, text, x, y, width, color, true);
    }

    public void textWithWordWrap(Font font, FormattedText text, int x, int y, int width, int color, boolean shadow) {
        int line = 0;
        for (FormattedCharSequence part : font.split(text, width)) {
            text(font, part, x, y + line * font.lineHeight, color, shadow);
            line++;
        }
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        // Size is the second corner minus the first as given, so reversed corners give a negative
        // size, whereas Minecraft swaps them first.
        drawn.add("box " + px(x0, y0) + "," + py(x0, y0) + " " + (x1 - x0) + "x" + (y1 - y0));
    }

    public void outline(int x, int y, int width, int height, int color) {
        drawn.add("outline " + px(x, y) + "," + py(x, y) + " " + width + "x" + height);
    }

    public void horizontalLine(int x0, int x1, int y, int color) {
        fill(Math.min(x0, x1), y, Math.max(x0, x1) + 1, y + 1, color);
    }

    public void verticalLine(int x, int y0, int y1, int color) {
        fill(x, Math.min(y0, y1) + 1, x + 1, Math.max(y0, y1), color);
    }

    /**
     * No clipping is applied, so drawing outside this box is still recorded, unlike Minecraft,
     * which clips to it.
     */
    public void enableScissor(int x0, int y0, int x1, int y1) {
    }

    public void disableScissor() {
    }

    public void blit(RenderPipelines.Pipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        image(texture, x, y, width, height);
    }

    public void blit(RenderPipelines.Pipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        image(texture, x, y, width, height);
    }

    public void blit(Identifier texture, int x0, int y0, int x1, int y1, float u0, float u1, float v0, float v1) {
        image(texture, x0, y0, x1 - x0, y1 - y0);
    }

    public void blitSprite(RenderPipelines.Pipeline pipeline, Identifier sprite, int x, int y, int width, int height) {
        image(sprite, x, y, width, height);
    }

    public void blitSprite(RenderPipelines.Pipeline pipeline, Identifier sprite, int x, int y, int width, int height, int color) {
        image(sprite, x, y, width, height);
    }

    private void image(Identifier texture, int x, int y, int width, int height) {
        drawn.add("image " + px(x, y) + "," + py(x, y) + " " + width + "x" + height + " " + texture);
    }

    public void item(ItemStack stack, int x, int y) {
        if (stack != null && !stack.isEmpty()) {
            drawn.add("item " + px(x, y) + "," + py(x, y) + " " + stack);
        }
    }

    public void fakeItem(ItemStack stack, int x, int y) {
        item(stack, x, y);
    }

    /**
     * Draws nothing, where Minecraft draws the stack count and the durability bar.
     */
    public void itemDecorations(Font font, ItemStack stack, int x, int y) {
    }

    public void itemDecorations(Font font, ItemStack stack, int x, int y, String text) {
        if (text != null) {
            text(font, text, x, y, -1);
        }
    }

    public void entity(EntityRenderState state, float scale, Vector3f translation, Quaternionf rotation, Quaternionf cameraRotation, int x0, int y0, int x1, int y1) {
        drawn.add("entity " + px(x0, y0) + "," + py(x0, y0) + " " + (x1 - x0) + "x" + (y1 - y0) + " " + state.entityType);
    }

    public void map(MapRenderState state) {
        // The map's 128 pixels where the pose puts them: its corner and the size they take there.
        drawn.add("map " + (state.mapId == null ? "none" : state.mapId.key()) + " " + px(0, 0) + "," + py(0, 0) + " " + (px(128, 128) - px(0, 0)) + "x" + (py(128, 128) - py(0, 0)));
    }

    public void setTooltipForNextFrame(Component text, int x, int y) {
        drawn.add("tooltip " + x + "," + y + " " + standin.host.Printed.text(text));
    }

    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {
        setTooltipForNextFrame(text, x, y);
    }

    public void setTooltipForNextFrame(Font font, ItemStack stack, int x, int y) {
        if (stack != null && !stack.isEmpty()) {
            setTooltipForNextFrame(stack.getHoverName(), x, y);
        }
    }

    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, ClientTooltipPositioner positioner, int x, int y, boolean focused) {
        for (FormattedCharSequence line : lines) {
            drawn.add("tooltip " + x + "," + y + " " + Font.plain(line));
        }
    }

    public void setTooltipForNextFrame(Font font, List<? extends Component> lines, Optional<?> image, int x, int y) {
        for (Component line : lines) {
            setTooltipForNextFrame(line, x, y);
        }
    }

    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int x, int y) {
        for (Component line : lines) {
            setTooltipForNextFrame(line, x, y);
        }
    }
}
