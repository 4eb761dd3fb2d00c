// Stand-in for Minecraft's AdvancementsScreen.
package net.minecraft.client.gui.screens.advancements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class AdvancementsScreen extends Screen implements net.minecraft.client.multiplayer.ClientAdvancements.Listener {
    private static final Identifier WINDOW = Identifier.withDefaultNamespace("textures/gui/advancements/window.png");
    private final Map<AdvancementHolder, AdvancementTab> tabs = new LinkedHashMap<>();
    private AdvancementTab selectedTab;
    private int leftPos;
    private int topPos;
    private boolean isScrolling;

    /** The client's advancements this screen shows; none for a screen filled by hand. */
    private final net.minecraft.client.multiplayer.ClientAdvancements advancements;

    /**
     * With no advancements, init hooks no listener, so tabs come only from addTab; Minecraft's
     * screen always takes the client's advancements.
     */
    public AdvancementsScreen() {
        this(null);
    }

    public AdvancementsScreen(net.minecraft.client.multiplayer.ClientAdvancements advancements) {
        super(Component.translatable("gui.advancements"));
        this.advancements = advancements;
    }

    /** Each root the client holds is a tab, titled with its display's title. */
    @Override
    public void onAddAdvancementRoot(net.minecraft.advancements.AdvancementNode root) {
        if (root.advancement().display().isEmpty()) return;
        addTab(new AdvancementTab(this, root.holder(), root.advancement().display().get().getTitle()));
    }

    /** A task joins its root's tab. */
    @Override
    public void onAddAdvancementTask(net.minecraft.advancements.AdvancementNode task) {
        net.minecraft.advancements.AdvancementNode root = task;
        while (root.parent() != null) root = root.parent();
        AdvancementTab tab = tabs.get(root.holder());
        if (tab != null) tab.addAdvancement(task);
    }

    @Override
    public void onUpdateAdvancementProgress(net.minecraft.advancements.AdvancementNode node, net.minecraft.advancements.AdvancementProgress progress) {
        for (AdvancementTab tab : tabs.values()) {
            AdvancementWidget widget = tab.getWidget(node.holder());
            if (widget != null) widget.setProgress(progress);
        }
    }

    @Override
    public void onAdvancementsCleared() {
        tabs.clear();
        selectedTab = null;
    }

    @Override
    public void removed() {
        // Only unhooks the listener; Minecraft also tells the server that the advancements screen
        // closed.
        if (advancements != null) advancements.setListener(null);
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

    @Override
    protected void init() {
        // The screen listens to the client's advancements, which hand it every advancement it holds.
        if (advancements != null) {
            onAdvancementsCleared();
            advancements.setListener(this);
        }
        repositionElements();
    }

    protected void repositionElements() {
        leftPos = (width - 252) / 2;
        topPos = (height - 140) / 2;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() == 0) {
            int left = (width - 252) / 2;
            int top = (height - 140) / 2;
            List<AdvancementTab> list = new ArrayList<>(tabs.values());
            // Tabs here are 28-pixel slots in a row above the window; Minecraft places them by tab
            // type around the window.
            int index = (int) (event.x() - left) / 28;
            if (event.y() < top && event.y() >= top - 28 && event.x() >= left && index < list.size()) {
                // Minecraft also passes the choice to the client's advancements, which tell the
                // server; this stub only stores it.
                selectedTab = list.get(index);
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (event.button() != 0) {
            isScrolling = false;
            return false;
        }
        isScrolling = true;
        if (selectedTab != null) {
            selectedTab.scroll(dragX, dragY);
        }
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractInside(graphics, leftPos, topPos);
        extractWindow(graphics, mouseX, mouseY);
        if (selectedTab != null) {
            selectedTab.extractTooltips(graphics, mouseX - leftPos - 9, mouseY - topPos - 18, leftPos, topPos);
        }
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    private void extractInside(GuiGraphicsExtractor graphics, int left, int top) {
        int x = left + 9;
        int y = top + 18;
        if (selectedTab == null) {
            graphics.fill(x, y, x + 234, y + 113, -16777216);
            graphics.centeredText(font, Component.translatable("advancements.empty"), x + 117, y + 56 - 4, -1);
            graphics.centeredText(font, Component.literal(":("), x + 117, y + 113 - 9, -1);
        } else {
            selectedTab.extractContents(graphics, x, y);
        }
    }

    private void extractWindow(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.blit(RenderPipelines.GUI_TEXTURED, WINDOW, leftPos, topPos, 0.0F, 0.0F, 252, 140, 256, 256);
        if (tabs.size() > 1) {
            for (AdvancementTab tab : tabs.values()) {
                tab.extractTab(graphics, leftPos, topPos, mouseX, mouseY, tab == selectedTab);
            }
            for (AdvancementTab tab : tabs.values()) {
                tab.extractIcon(graphics, leftPos, topPos);
            }
        }
        graphics.text(font, selectedTab == null ? title : selectedTab.getTitle(), leftPos + 8, topPos + 6, -12566464, false);
    }
}
