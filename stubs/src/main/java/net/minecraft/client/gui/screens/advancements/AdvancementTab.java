// Stand-in for Minecraft's AdvancementTab.
package net.minecraft.client.gui.screens.advancements;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class AdvancementTab {
    private final AdvancementsScreen screen;
    private final AdvancementHolder rootAdvancement;
    private final Component title;
    private final Map<AdvancementHolder, AdvancementWidget> widgets = new LinkedHashMap<>();
    private double scrollX;
    private double scrollY;

    public AdvancementTab(AdvancementsScreen screen, AdvancementHolder rootAdvancement, Component title) {
        this.screen = screen;
        this.rootAdvancement = rootAdvancement;
        this.title = title;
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
    }

    public void scroll(double dragX, double dragY) {
        scrollX += dragX;
        scrollY += dragY;
    }

    public void extractTab(GuiGraphicsExtractor graphics, int x, int y, int mouseX, int mouseY, boolean selected) {
        graphics.text(screen.getFont(), title, x, y, selected ? -1 : 0xFFA0A0A0);
    }

    public void extractIcon(GuiGraphicsExtractor graphics, int x, int y) {
    }
}
