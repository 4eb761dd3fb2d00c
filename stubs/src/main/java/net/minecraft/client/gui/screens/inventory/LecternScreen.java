// Stand-in for Minecraft's LecternScreen.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.LecternMenu;

/**
 * Minecraft's extends the book viewing screen and shows pages; this stub shows only the two
 * buttons.
 */
public class LecternScreen extends Screen implements MenuAccess<LecternMenu> {
    private final LecternMenu menu;

    public LecternScreen(LecternMenu menu, Inventory inventory, Component title) {
        super(title);
        this.menu = menu;
    }

    @Override
    public LecternMenu getMenu() {
        return menu;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose()).bounds(width / 2 - 100, 196, 98, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("lectern.take_book"), button -> {
            if (minecraft.gameMode != null) {
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 3);
            }
        }).bounds(width / 2 + 2, 196, 98, 20).build());
    }
}
