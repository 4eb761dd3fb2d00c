// Stand-in for Minecraft's BeaconScreen.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.BeaconMenu;

public class BeaconScreen extends AbstractContainerScreen<BeaconMenu> {
    public BeaconScreen(BeaconMenu menu, Inventory inventory, Component title) {
        // Keeps 176 by 166; Minecraft's beacon screen is 230 by 219.
        super(menu, inventory, title);
    }
}
