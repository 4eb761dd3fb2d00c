// Stand-in for Minecraft's BlastFurnaceScreen.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.BlastFurnaceMenu;

public class BlastFurnaceScreen extends AbstractContainerScreen<BlastFurnaceMenu> {
    public BlastFurnaceScreen(BlastFurnaceMenu menu, Inventory inventory, Component title) {
        // Plain container screen; Minecraft's adds a recipe book and smelting progress.
        super(menu, inventory, title);
    }
}
