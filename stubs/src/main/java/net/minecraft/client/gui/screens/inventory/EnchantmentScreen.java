// Stand-in for Minecraft's EnchantmentScreen.
package net.minecraft.client.gui.screens.inventory;

import java.util.List;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.EnchantmentMenu;

public class EnchantmentScreen extends AbstractContainerScreen<EnchantmentMenu> {
    /**
     * Given no words, every name is empty; Minecraft's instance draws on a built-in word list.
     */
    private final EnchantmentNames names = new EnchantmentNames(List.of());

    public EnchantmentScreen(EnchantmentMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void init() {
        super.init();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        for (int slot = 0; slot < menu.costs.length; slot++) {
            int cost = menu.costs[slot];
            if (cost > 0) {
                FormattedText name = names.getRandomName(font, 86);
                graphics.textWithWordWrap(font, name, leftPos + 77, topPos + 16 + 19 * slot, 86, 0xFF685E4A);
                graphics.text(font, String.valueOf(cost), leftPos + 162, topPos + 23 + 19 * slot, 0xFF80FF20);
            }
        }
    }
}
