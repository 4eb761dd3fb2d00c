// Stand-in for Minecraft's AdvancementWidget.
package net.minecraft.client.gui.screens.advancements;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class AdvancementWidget {
    private final AdvancementTab tab;
    private final AdvancementHolder advancement;
    private final int x;
    private final int y;
    private final List<AdvancementWidget> children = new ArrayList<>();
    private AdvancementProgress progress;

    public AdvancementWidget(AdvancementTab tab, AdvancementHolder advancement, int x, int y) {
        this.tab = tab;
        this.advancement = advancement;
        this.x = x;
        this.y = y;
    }

    public void addChild(AdvancementWidget child) {
        children.add(child);
    }

    public void setProgress(AdvancementProgress progress) {
        this.progress = progress;
    }

    public AdvancementHolder getAdvancement() {
        return advancement;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    private Component title() {
        return advancement.value().display().map(DisplayInfo::getTitle).orElse(Component.literal(advancement.id().toString()));
    }

    public void extractConnectivity(GuiGraphicsExtractor graphics, int x, int y, boolean shadow) {
        for (AdvancementWidget child : children) {
            // Only a horizontal line to each child here; Minecraft draws the bent line with its
            // vertical parts too.
            graphics.horizontalLine(x + this.x + 13, x + child.x + 13, y + child.y + 13, shadow ? -16777216 : -1);
            child.extractConnectivity(graphics, x, y, shadow);
        }
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int x, int y) {
        // Only an outline, gold when done; Minecraft draws the frame sprite and the icon item.
        graphics.outline(x + this.x + 3, y + this.y, 26, 26, progress != null && progress.isDone() ? 0xFFFFD700 : -1);
    }

    public void extractHover(GuiGraphicsExtractor graphics, int x, int y, float fade, int mouseX, int mouseY, int screenWidth) {
        int top = mouseY + y + this.y;
        boolean above = top + 26 + 32 > mouseY + 113;
        graphics.text(tab.getScreen().getFont(), title(), mouseX + x + this.x, above ? top - 10 : top + 26, -1);
    }

    public boolean isMouseOver(int scrollX, int scrollY, int mouseX, int mouseY) {
        int left = scrollX + x;
        int top = scrollY + y;
        return mouseX >= left && mouseX < left + 26 && mouseY >= top && mouseY < top + 26;
    }
}
