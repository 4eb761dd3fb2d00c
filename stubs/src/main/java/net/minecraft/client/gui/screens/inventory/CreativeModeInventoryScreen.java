// Stand-in for Minecraft's CreativeModeInventoryScreen.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class CreativeModeInventoryScreen extends AbstractContainerScreen<AbstractContainerMenu> {
    private boolean hasClickedOutside;

    public CreativeModeInventoryScreen(AbstractContainerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    public boolean showsActiveEffects() {
        return false;
    }

    @Override
    protected boolean hasClickedOutside(double mouseX, double mouseY, int left, int top) {
        hasClickedOutside = super.hasClickedOutside(mouseX, mouseY, left, top);
        return hasClickedOutside;
    }
}
