// Stand-in for Minecraft's AnvilScreen.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AnvilMenu;

public class AnvilScreen extends ItemCombinerScreen<AnvilMenu> {
    public AnvilScreen(AnvilMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    public void resize(int width, int height) {
        super.resize(width, height);
    }

    @Override
    protected void containerTick() {
        super.containerTick();
    }

    private void onNameChanged(String name) {
        // Sends the name as typed; Minecraft first checks the first slot holds an item.
        if (menu.setItemName(name) && net.minecraft.client.Minecraft.getInstance().getConnection() != null)
            net.minecraft.client.Minecraft.getInstance().getConnection().send(new net.minecraft.network.protocol.game.ServerboundRenameItemPacket(name));
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        super.extractLabels(graphics, mouseX, mouseY);
    }
}
