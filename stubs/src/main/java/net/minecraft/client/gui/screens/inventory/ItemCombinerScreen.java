// Stand-in for Minecraft's ItemCombinerScreen.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ItemCombinerMenu;

/**
 * Minecraft's is abstract and listens for slot changes.
 */
public class ItemCombinerScreen<T extends ItemCombinerMenu> extends AbstractContainerScreen<T> {
    public ItemCombinerScreen(T menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void init() {
        super.init();
    }

    @Override
    public void removed() {
        super.removed();
    }
}
