/*
 * Shows a read-only view of a chest-backed cargo menu as a grid of item icons with hover tooltips,
 * and builds a text listing of the same slots for a details screen. The grid and the listing both
 * start at firstCargoSlot, so for the "ship_cargo" definition the first nine slots are skipped and
 * numbering restarts at 1. The return button behaves differently for that definition: it passes
 * action 0 to send instead of closing.
 */
package dev.braritec.rpg.client.ui;

import dev.braritec.rpg.industry.ui.FunctionMenus;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.TooltipFlag;

public final class CargoManifestScreen extends FittedFunctionScreen {
    private final FunctionMenus.Definition definition;

    public CargoManifestScreen(ChestMenu menu, Inventory inventory, Component title,
            FunctionMenus.Definition definition) {
        super(menu, inventory, title);
        this.definition = definition;
    }

    @Override
    protected void init() {
        super.init();
        // The three bottom buttons split the width left after 32 pixels of spacing: a 12-pixel
        // margin on each side and two 4-pixel gaps. For example, an imageWidth of 176 gives w =
        // 48, with buttons at 12, 64 and 116, and the last one ends at 164.
        int w = (imageWidth - 32) / 3;
        // The 20-pixel-tall row sits 28 pixels above the bottom edge, which leaves 8 pixels below
        // the buttons.
        int y = topPos + imageHeight - 28;
        addRenderableWidget(Button.builder(FieldworkScreen.text("return"), button -> {
            // For ship cargo, return goes through send with action 0 and value 0, so the screen
            // stays open until that action takes effect. Every other definition closes directly.
            if (definition.id().equals("ship_cargo")) send(0, 0); else onClose();
        }).bounds(leftPos + 12, y, w, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("progress.braritec_rpg.cargo.contents"), button -> details())
                .bounds(leftPos + 16 + w, y, w, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
                .bounds(leftPos + 20 + w * 2, y, w, 20).build());
    }

    // Ship cargo menus reserve the first row for controls.
    private int firstCargoSlot() {
        return definition.id().equals("ship_cargo") ? 9 : 0;
    }

    private Component contents() {
        MutableComponent body = Component.empty().append(FieldworkScreen.text("manifest_readonly")).append("\n\n");
        // The loop reads menu slots up to definition.size(), so the menu must hold at least that
        // many slots. Printed numbers are 1-based relative to the first cargo slot: for
        // ship_cargo, menu slot 9 is listed as slot 1.
        for (int slot = firstCargoSlot(); slot < definition.size(); slot++) {
            var stack = menu.getSlot(slot).getItem();
            body.append(Component.translatable("progress.braritec_rpg.cargo.slot", slot - firstCargoSlot() + 1));
            if (stack.isEmpty()) body.append(Component.translatable("progress.braritec_rpg.cargo.no_stack"));
            else {
                body.append(Component.translatable("progress.braritec_rpg.cargo.stack", stack.getCount(), stack.getHoverName()));
                // Each tooltip line is built with the client level, the client player and the
                // normal tooltip flag. It goes on its own line, indented by two spaces under the
                // slot entry.
                for (Component line : stack.getTooltipLines(Item.TooltipContext.of(minecraft.level), minecraft.player, TooltipFlag.NORMAL)) {
                    body.append("\n  ").append(line);
                }
            }
            body.append("\n\n");
        }
        return body;
    }

    private void details() {
        minecraft.setScreenAndShow(new ContextDetailsScreen(this,
                Component.translatable("progress.braritec_rpg.cargo.contents"), contents(), true));
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        VanillaPanels.panel(graphics, leftPos, topPos, imageWidth, imageHeight);
        // The parchment area starts at y 40, below the title at 12 and the read-only label at 29.
        // It stops 45 pixels above the bottom, which clears the button row.
        graphics.fill(leftPos + 12, topPos + 40, leftPos + imageWidth - 12, topPos + imageHeight - 45, 0xffe8ddb5);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        VanillaPanels.fitted(graphics, font, title, 12, 12, imageWidth - 24, 0xff303030, mouseX - leftPos, mouseY - topPos);
        VanillaPanels.fitted(graphics, font, FieldworkScreen.text("manifest_readonly"), 12, 29, imageWidth - 24, 0xff505050, mouseX - leftPos, mouseY - topPos);
    }

    @Override
    public Component getNarrationMessage() {
        return title.copy().append(". ").append(FieldworkScreen.text("manifest_readonly"))
                .append(". ").append(Component.translatable("progress.braritec_rpg.cargo.contents"));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        int start = firstCargoSlot();
        // Cells use a 32-pixel pitch, and there are never fewer than nine columns. For example, an
        // imageWidth of 400 gives (400 - 40) / 32 = 11 columns.
        int columns = Math.max(9, (imageWidth - 40) / 32);
        int x = leftPos + 20;
        int y = topPos + 57;
        for (int slot = start; slot < definition.size(); slot++) {
            var stack = menu.getSlot(slot).getItem();
            // Cell positions are computed from the offset relative to start. With start 9 and 9
            // columns, slot 19 has offset 10, which lands in column 1, row 1, at x + 32, y + 32.
            int gx = x + ((slot - start) % columns) * 32;
            int gy = y + ((slot - start) / columns) * 32;
            // The 26×25 backdrop surrounds the 16-pixel item drawn at +2, +1. The hover test below
            // uses the same rectangle and shows a tooltip only for non-empty stacks.
            graphics.fill(gx - 2, gy - 2, gx + 24, gy + 23, 0xffd6c9a0);
            graphics.fakeItem(stack, gx + 2, gy + 1);
            graphics.itemDecorations(font, stack, gx + 2, gy + 1);
            if (mouseX >= gx - 2 && mouseX < gx + 24 && mouseY >= gy - 2 && mouseY < gy + 23 && !stack.isEmpty()) {
                graphics.setTooltipForNextFrame(font, stack, mouseX, mouseY);
            }
        }
    }
}
