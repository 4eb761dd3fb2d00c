/*
 * Shows a one-slot machine menu above the player inventory, building its frame from pieces of the
 * vanilla chest texture. It adds a status line, a details button and, for statuses 1 and 9, a
 * progress bar. Every status-dependent element reads menu.status() again on each frame, so the
 * screen follows menu updates without keeping state of its own.
 */
package dev.braritec.rpg.client.storage;

import dev.braritec.rpg.client.ui.ContextDetailsScreen;
import dev.braritec.rpg.client.ui.VanillaPanels;
import dev.braritec.rpg.redstone.WorkshopMachineMenu;
import dev.braritec.rpg.redstone.WorkshopPresentation;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;

/** Single-slot machine console with a status line, progress bar and the player inventory below. */
public final class WorkshopMachineScreen extends AbstractContainerScreen<WorkshopMachineMenu> {
    private static final Identifier BACKGROUND =
            Identifier.withDefaultNamespace("textures/gui/container/generic_54.png");

    public WorkshopMachineScreen(
            WorkshopMachineMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 176, 166);
        // Puts the inventory label at y 72, just inside the inventory strip that starts at y 70.
        inventoryLabelY = 72;
    }

    @Override
    protected void init() {
        super.init();
        // The button at (106, 26), 62 by 20, opens a details screen with this one as its parent
        // and reads the status when clicked rather than at init.
        addRenderableWidget(Button.builder(
                        Component.translatable("forging.braritec_rpg.details"),
                        button -> minecraft.setScreenAndShow(new ContextDetailsScreen(this, title, WorkshopPresentation.detail(menu.status()), true)))
                .bounds(leftPos + 106, topPos + 26, 62, 20).build());
    }

    @Override
    public void extractBackground(
            GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        VanillaPanels.panel(graphics, leftPos, topPos, imageWidth, imageHeight);
        // Copies the top 17 rows as the title bar, then one 18 by 18 slot frame from texture (7,
        // 17) to (79, 29), then the 96-row inventory section from texture row 126 to y 70, which
        // ends exactly at the 166-pixel height.
        graphics.blit(
                RenderPipelines.GUI_TEXTURED, BACKGROUND, leftPos, topPos,
                0, 0, imageWidth, 17, 256, 256);
        graphics.blit(
                RenderPipelines.GUI_TEXTURED, BACKGROUND, leftPos + 79, topPos + 29,
                7, 17, 18, 18, 256, 256);
        graphics.blit(
                RenderPipelines.GUI_TEXTURED, BACKGROUND, leftPos, topPos + 70,
                0, 126, imageWidth, 96, 256, 256);
        // Only statuses 1 and 9 get a bar: a grey track 86 pixels wide (x 45 to 131) and 3 tall,
        // overdrawn from its left edge by menu.progress(86) pixels in a colour chosen by the
        // status.
        if (menu.status() == 1
                || menu.status() == 9) {
            graphics.fill(leftPos + 45, topPos + 49, leftPos + 131, topPos + 52, 0xFF555555);
            graphics.fill(leftPos + 45, topPos + 49, leftPos + 45 + menu.progress(86),
                    topPos + 52,
                    menu.status() == 1
                            ? 0xFF205522 : 0xFF493819);
        }
    }

    @Override
    public Component getNarrationMessage() {
        return title.copy()
                .append(". ")
                .append(WorkshopPresentation.brief(menu.status()));
    }

    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        VanillaPanels.fitted(graphics, font, title, 8, 6, 160, 0xFF303030, mouseX - leftPos, mouseY - topPos);
        graphics.text(font, playerInventoryTitle, 8, inventoryLabelY, 0xFF303030, false);
        // The brief status sits at y 57, just under the bar; fitted gets mouse coordinates
        // relative to the panel, matching the panel-relative label positions.
        VanillaPanels.fitted(graphics, font, WorkshopPresentation.brief(menu.status()), 8, 57, 160, 0xFF505050, mouseX - leftPos, mouseY - topPos);
    }
}
