// Stand-in for Minecraft's AdvancementTab.
package net.minecraft.client.gui.screens.advancements;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class AdvancementTab {
    /**
     * Every tab tiles this stone texture, unlike Minecraft, which tiles the root display's own
     * background.
     */
    private static final Identifier BACKGROUND = Identifier.withDefaultNamespace("textures/gui/advancements/backgrounds/stone.png");
    private final AdvancementsScreen screen;
    private final AdvancementHolder rootAdvancement;
    private final Component title;
    private final AdvancementWidget root;
    private final Map<AdvancementHolder, AdvancementWidget> widgets = new LinkedHashMap<>();
    private double scrollX;
    private double scrollY;
    private int minX = Integer.MAX_VALUE;
    private int minY = Integer.MAX_VALUE;
    private int maxX = Integer.MIN_VALUE;
    private int maxY = Integer.MIN_VALUE;
    private boolean centered;
    private AdvancementWidget hovered;

    public AdvancementTab(AdvancementsScreen screen, AdvancementHolder rootAdvancement, Component title) {
        this.screen = screen;
        this.rootAdvancement = rootAdvancement;
        this.title = title;
        this.root = new AdvancementWidget(this, rootAdvancement, column(rootAdvancement), row(rootAdvancement));
        addWidget(root);
    }

    /** Where the tree's layout put an advancement: 28 pixels a column, 27 a row. */
    private static int column(AdvancementHolder holder) {
        return holder.value().display().map(display -> (int) (display.getX() * 28.0F)).orElse(0);
    }

    private static int row(AdvancementHolder holder) {
        return holder.value().display().map(display -> (int) (display.getY() * 27.0F)).orElse(0);
    }

    /** An advancement of this tab's tree gets its widget, under its parent's. */
    public void addAdvancement(net.minecraft.advancements.AdvancementNode node) {
        if (node.advancement().display().isEmpty() || widgets.containsKey(node.holder())) return;
        AdvancementWidget widget = new AdvancementWidget(this, node.holder(), column(node.holder()), row(node.holder()));
        AdvancementWidget parent = node.parent() == null ? null : widgets.get(node.parent().holder());
        if (parent != null) parent.addChild(widget);
        addWidget(widget);
    }

    public AdvancementWidget getWidget(AdvancementHolder holder) {
        return widgets.get(holder);
    }

    public AdvancementsScreen getScreen() {
        return screen;
    }

    public AdvancementHolder getRootAdvancement() {
        return rootAdvancement;
    }

    public Component getTitle() {
        return title;
    }

    public void addWidget(AdvancementWidget widget) {
        widgets.put(widget.getAdvancement(), widget);
        minX = Math.min(minX, widget.getX());
        minY = Math.min(minY, widget.getY());
        maxX = Math.max(maxX, widget.getX() + 28);
        maxY = Math.max(maxY, widget.getY() + 27);
    }

    public void tick(int mouseX, int mouseY) {
        hovered = null;
        if (mouseX > 0 && mouseX < 234 && mouseY > 0 && mouseY < 113) {
            for (AdvancementWidget widget : widgets.values()) {
                if (widget.isMouseOver((int) scrollX, (int) scrollY, mouseX, mouseY)) {
                    hovered = widget;
                }
            }
        }
    }

    public void scroll(double dragX, double dragY) {
        if (maxX - minX > 234) {
            scrollX = Math.clamp(scrollX + dragX, -(maxX - 234), -minX);
        }
        if (maxY - minY > 113) {
            scrollY = Math.clamp(scrollY + dragY, -(maxY - 113), -minY);
        }
    }

    public boolean canScrollHorizontally() {
        return maxX - minX > 234;
    }

    public boolean canScrollVertically() {
        return maxY - minY > 113;
    }

    public void extractContents(GuiGraphicsExtractor graphics, int left, int top) {
        if (!centered) {
            scrollX = 117 - (maxX + minX) / 2;
            scrollY = 56 - (maxY + minY) / 2;
            centered = true;
        }
        graphics.enableScissor(left, top, left + 234, top + 113);
        int x = left + (int) scrollX;
        int y = top + (int) scrollY;
        for (int column = 0; column < 15; column++) {
            for (int row = 0; row < 8; row++) {
                graphics.blit(RenderPipelines.GUI_TEXTURED, BACKGROUND, left + column * 16, top + row * 16, 0.0F, 0.0F, 16, 16, 16, 16);
            }
        }
        root.extractConnectivity(graphics, x, y, true);
        root.extractConnectivity(graphics, x, y, false);
        for (AdvancementWidget widget : widgets.values()) {
            widget.extractRenderState(graphics, x, y);
        }
        graphics.disableScissor();
    }

    public void extractTooltips(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int left, int top) {
        if (hovered != null) {
            graphics.fill(0, 0, 234, 113, 0x80000000);
            hovered.extractHover(graphics, (int) scrollX, (int) scrollY, 1.0F, left, top, screen.width);
        }
    }

    public void extractTab(GuiGraphicsExtractor graphics, int x, int y, int mouseX, int mouseY, boolean selected) {
        // Draws only the title text, unlike Minecraft, which draws the tab's frame sprite.
        graphics.text(screen.getFont(), title, x, y, selected ? -1 : 0xFFA0A0A0);
    }

    /**
     * Draws nothing in this stub; Minecraft draws the root's icon item on the tab.
     */
    public void extractIcon(GuiGraphicsExtractor graphics, int x, int y) {
    }
}
