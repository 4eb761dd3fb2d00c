// Stand-in for Minecraft's AdvancementsScreen.
package net.minecraft.client.gui.screens.advancements;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class AdvancementsScreen extends Screen {
    private final Map<AdvancementHolder, AdvancementTab> tabs = new LinkedHashMap<>();
    private AdvancementTab selectedTab;

    public AdvancementsScreen() {
        super(Component.translatable("gui.advancements"));
    }

    public void addTab(AdvancementTab tab) {
        tabs.put(tab.getRootAdvancement(), tab);
        if (selectedTab == null) {
            selectedTab = tab;
        }
    }

    public AdvancementTab selectedTab() {
        return selectedTab;
    }
}
