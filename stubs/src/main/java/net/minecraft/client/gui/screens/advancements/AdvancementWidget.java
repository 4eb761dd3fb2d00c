// Stand-in for Minecraft's AdvancementWidget.
package net.minecraft.client.gui.screens.advancements;

import net.minecraft.advancements.AdvancementHolder;

public class AdvancementWidget {
    private final AdvancementTab tab;
    private final AdvancementHolder advancement;
    private final int x;
    private final int y;

    public AdvancementWidget(AdvancementTab tab, AdvancementHolder advancement, int x, int y) {
        this.tab = tab;
        this.advancement = advancement;
        this.x = x;
        this.y = y;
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
}
