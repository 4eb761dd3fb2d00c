// Stand-in for Minecraft's net.minecraft.world.inventory.PlayerEnderChestContainer: a player's 27 ender chest slots.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.level.block.entity.EnderChestBlockEntity;

public class PlayerEnderChestContainer extends SimpleContainer {
    private EnderChestBlockEntity activeChest;

    public PlayerEnderChestContainer() {
        super(27);
    }

    /**
     * Only stored: opening, closing and stillValid ignore it, unlike Minecraft.
     */
    public void setActiveChest(EnderChestBlockEntity chest) {
        this.activeChest = chest;
    }

    public boolean isActiveChest(EnderChestBlockEntity chest) {
        return activeChest == chest;
    }
}
