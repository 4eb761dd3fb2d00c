// Stand-in for Minecraft's CreativeModeInventoryScreen: the creative inventory, which builds the creative tabs' contents when it opens and shows the selected tab's items.
package net.minecraft.client.gui.screens.inventory;

import java.util.List;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;

public class CreativeModeInventoryScreen extends AbstractContainerScreen<AbstractContainerMenu> {
    /** Tabs are this wide, side by side above the grid (the first half) and below it (the rest). */
    private static final int TAB_WIDTH = 26;
    private static final int TAB_HEIGHT = 28;
    private static final int COLUMNS = 9;
    private static final int ROWS = 5;
    private final FeatureFlagSet enabledFeatures;
    private final boolean displayOperatorCreativeTab;
    private boolean hasClickedOutside;
    private CreativeModeTab selectedTab;

    public CreativeModeInventoryScreen(LocalPlayer player, FeatureFlagSet enabledFeatures, boolean displayOperatorCreativeTab) {
        super(player.inventoryMenu, player.getInventory(), Component.empty(), 195, 136);
        this.enabledFeatures = enabledFeatures;
        this.displayOperatorCreativeTab = displayOperatorCreativeTab;
    }

    public boolean showsActiveEffects() {
        return false;
    }

    /** Builds the tabs' contents for the player's features, permissions and registries, then selects the first tab. */
    @Override
    protected void init() {
        super.init();
        CreativeModeTabs.tryRebuildTabContents(enabledFeatures, displayOperatorCreativeTab, minecraft.level.registryAccess());
        List<CreativeModeTab> tabs = tabs();
        if (selectedTab == null && !tabs.isEmpty()) selectedTab = tabs.getFirst();
    }

    private static List<CreativeModeTab> tabs() {
        return BuiltInRegistries.CREATIVE_MODE_TAB.stream().toList();
    }

    private int tabX(int index, int count) {
        int half = (count + 1) / 2;
        return leftPos + TAB_WIDTH * (index < half ? index : index - half);
    }

    private int tabY(int index, int count) {
        return index < (count + 1) / 2 ? topPos - TAB_HEIGHT : topPos + imageHeight;
    }

    /** Each tab's name where its tab is, then the selected tab's items in the grid. */
    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        List<CreativeModeTab> tabs = tabs();
        for (int i = 0; i < tabs.size(); i++) graphics.text(font, tabs.get(i).getDisplayName(), tabX(i, tabs.size()) + 4, tabY(i, tabs.size()) + 10, 0xFF404040, false);
        if (selectedTab == null) return;
        List<ItemStack> items = List.copyOf(selectedTab.getDisplayItems());
        for (int i = 0; i < items.size() && i < COLUMNS * ROWS; i++) graphics.item(items.get(i), leftPos + 9 + 18 * (i % COLUMNS), topPos + 18 + 18 * (i / COLUMNS));
    }

    /** A click on a tab selects it. */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        List<CreativeModeTab> tabs = tabs();
        for (int i = 0; i < tabs.size(); i++) {
            int x = tabX(i, tabs.size());
            int y = tabY(i, tabs.size());
            if (event.x() >= x && event.x() < x + TAB_WIDTH && event.y() >= y && event.y() < y + TAB_HEIGHT) {
                selectedTab = tabs.get(i);
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    protected boolean hasClickedOutside(double mouseX, double mouseY, int left, int top) {
        hasClickedOutside = super.hasClickedOutside(mouseX, mouseY, left, top);
        return hasClickedOutside;
    }
}
