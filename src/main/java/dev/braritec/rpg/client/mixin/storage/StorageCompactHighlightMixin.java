/*
 * Takes over slot hover highlighting in AbstractContainerScreen for StorageChestScreen when its
 * cells are smaller than 18. Both highlight methods are cancelled at their head, and the back pass
 * draws a fill sized to the cell instead. Other screens and cell sizes of 18 or more keep the
 * normal drawing.
 */
package dev.braritec.rpg.client.mixin.storage;

import dev.braritec.rpg.client.storage.StorageChestScreen;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractContainerScreen.class)
abstract class StorageCompactHighlightMixin {
    @Shadow protected Slot hoveredSlot;

    @Inject(method = "extractSlotHighlightBack", at = @At("HEAD"), cancellable = true)
    private void compactBack(GuiGraphicsExtractor g, CallbackInfo ci) {
        if (!((Object) this instanceof StorageChestScreen s) || s.cellSize() >= 18) return;
        // Cancelling before the custom fill keeps the normal highlight from also being drawn at
        // full slot size over the smaller cells.
        ci.cancel();
        // The fill starts at the slot origin and spans cellSize minus 2 on each axis, so a
        // cellSize of 14 gives a 12 by 12 square.
        if (hoveredSlot != null) g.fill(hoveredSlot.x, hoveredSlot.y,
                hoveredSlot.x + s.cellSize() - 2, hoveredSlot.y + s.cellSize() - 2, 0x80FFFFFF);
    }

    @Inject(method = "extractSlotHighlightFront", at = @At("HEAD"), cancellable = true)
    private void compactFront(GuiGraphicsExtractor g, CallbackInfo ci) {
        if (!((Object) this instanceof StorageChestScreen s) || s.cellSize() >= 18) return;
        // The front pass is cancelled with no replacement, so compact cells show only the back
        // highlight.
        ci.cancel();
    }
}
