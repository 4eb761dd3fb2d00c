/*
 * Shows four quiver pockets, each with a slot from menu slots 0–3 and a button beneath it that
 * sends menu index 4 + i. Every tick the buttons take their tooltip from the stack in menu slot 4
 * + i. The background draws a green bar and check mark above any pocket whose slot 4 + i holds
 * lime dye.
 */
package dev.braritec.rpg.client.ui;

import dev.braritec.rpg.industry.ui.FunctionMenus;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Four-pocket quiver screen; pocket buttons send their clicks to the server menu. */
public final class QuiverScreen extends FittedFunctionScreen {
    private final Button[] pockets = new Button[4];

    /**
     * The function-menu definition is accepted so the constructor has the shared shape, but it is
     * not used.
     */
    public QuiverScreen(ChestMenu menu, Inventory inventory, Component title, FunctionMenus.Definition ignored) {
        super(menu, inventory, title);
    }

    @Override
    protected void init() {
        super.init();
        inventory();
        // Centres four 70-pixel columns (280 in all); with imageWidth 320, start is 20, so pocket
        // 0's slot is at x 46 and its button spans 20–85.
        int start = (imageWidth - 280) / 2;
        for (int i = 0; i < 4; i++) {
            int index = i;
            slot(i, start + i * 70 + 26, 92);
            pockets[i] = addRenderableWidget(Button.builder(Component.empty(), press -> send(4 + index, 0))
                    .bounds(leftPos + start + i * 70, topPos + 122, 65, 22).build());
        }
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), press -> onClose())
                .bounds(leftPos + imageWidth - 94, topPos + imageHeight - 27, 82, 20).build());
    }

    @Override
    protected void containerTick() {
        // Rebuilt every tick: the label is the 1-based pocket number and the tooltip is the hover
        // name of the stack in slot 4 + i.
        for (int i = 0; i < 4; i++) {
            ItemStack stack = menu.getSlot(4 + i).getItem();
            pockets[i].setMessage(FieldworkScreen.text("pocket", i + 1));
            pockets[i].setTooltip(Tooltip.create(stack.getHoverName()));
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int x, int y, float dt) {
        super.extractBackground(graphics, x, y, dt);
        VanillaPanels.panel(graphics, leftPos, topPos, imageWidth, imageHeight);
        graphics.fill(leftPos + 12, topPos + 58, leftPos + imageWidth - 12, topPos + 160, 0xFFE8DDB5);
        for (var s : menu.slots) {
            // Slots with a negative x get no frame, so only slots placed on the panel are
            // outlined.
            if (s.x >= 0) {
                VanillaPanels.slot(graphics, leftPos + s.x - 1, topPos + s.y - 1);
            }
        }
        for (int i = 0; i < 4; i++) {
            if (menu.getSlot(i + 4).getItem().is(Items.DYE.lime())) {
                // The mark lines up with visible slot i while the dye check reads slot i + 4; the
                // bar from px − 3 to px + 19 covers the slot frame with a small margin.
                int px = leftPos + menu.getSlot(i).x;
                graphics.fill(px - 3, topPos + 89, px + 19, topPos + 91, 0xFF205522);
                graphics.text(font, "✓", px + 4, topPos + 75, 0xFF205522, false);
            }
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int x, int y) {
        graphics.text(font, title, 12, 12, 0xFF303030, false);
        graphics.text(font, FieldworkScreen.text("quiver_hint"), 12, 32, 0xFF505050, false);
        graphics.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFF303030, false);
    }
}
