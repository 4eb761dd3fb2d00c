/*
 * Attaches one search panel to each container screen other than the creative inventory and wires
 * it into the screen's lifecycle. At init the GUI scale may first be changed so the image fits
 * with room for the panel, and then the panel installs its widgets; removing the screen releases
 * the scale. Each frame, layout runs before the contents are drawn and the widgets are drawn after
 * them, each slot's highlight follows that slot, and mouse hooks at the head let the panel claim
 * events before the screen does.
 */
package dev.braritec.rpg.client.inventorysearch.mixin;

import com.mojang.blaze3d.platform.Window;

import dev.braritec.rpg.client.inventory.InventoryScreenAccess;
import dev.braritec.rpg.client.inventorysearch.ContainerSearchAccess;
import dev.braritec.rpg.client.inventorysearch.ContainerSearchPanel;
import dev.braritec.rpg.client.storage.StorageChestScreen;
import dev.braritec.rpg.client.ui.FittedFunctionScreen;
import dev.braritec.rpg.client.ui.GuiScaleLease;
import dev.braritec.rpg.client.ui.MaterialThermalScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractContainerScreen.class)
abstract class ContainerSearchMixin extends Screen implements ContainerSearchAccess {
    @Unique
    private ContainerSearchPanel forest$search;

    protected ContainerSearchMixin(Component title) {
        super(title);
    }

    @Unique
    private final GuiScaleLease forest$searchScale = new GuiScaleLease();

    @Override
    public ContainerSearchPanel forest$containerSearch() {
        return forest$search;
    }

    @Inject(method = "init", at = @At("HEAD"))
    private void fitSearchControls(CallbackInfo ci) {
        // These screens keep their current scale; this hook leaves it unchanged for them.
        if ((Object) this instanceof CreativeModeInventoryScreen
                || (Object) this instanceof FittedFunctionScreen
                || (Object) this instanceof MaterialThermalScreen
                || (Object) this instanceof StorageChestScreen) {
            return;
        }
        InventoryScreenAccess access = (InventoryScreenAccess) this;
        // The predicate accepts a scaled size that leaves 20 pixels of width and 48 pixels of
        // height beyond the image, space for the panel above or below it.
        forest$searchScale.fit((width, height) -> access.braritecRpg$imageWidth() <= width - 20
                && access.braritecRpg$imageHeight() <= height - 48);
        Window window = Minecraft.getInstance().getWindow();
        // The screen's width and height are reread from the window so the rest of init lays out at
        // the fitted scale.
        width = window.getGuiScaledWidth();
        height = window.getGuiScaledHeight();
    }

    @Inject(method = "removed", at = @At("TAIL"))
    private void restoreSearchScale(CallbackInfo ci) {
        forest$searchScale.release();
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void install(CallbackInfo ci) {
        if ((Object) this instanceof CreativeModeInventoryScreen) {
            return;
        }
        if ((Object) this instanceof FittedFunctionScreen screen && !screen.showsInventory()) {
            return;
        }
        if (forest$search == null) {
            forest$search = new ContainerSearchPanel((AbstractContainerScreen<?>) (Object) this);
        }
        // Widgets are added again on every init. addWidget gives them input without the screen
        // drawing them, so the render hook draws them instead.
        forest$search.install(widget -> this.addWidget(widget));
    }

    @Inject(method = "extractContents", at = @At("HEAD"))
    private void layout(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        if (forest$search != null) {
            forest$search.layout();
        }
    }

    @Inject(method = "extractContents", at = @At("TAIL"))
    private void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        if (forest$search != null) {
            forest$search.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Runs after each slot is drawn, so the highlight paints over the slot's item.
     */
    @Inject(method = "extractSlot", at = @At("TAIL"))
    private void highlight(GuiGraphicsExtractor graphics, Slot slot, int mouseX, int mouseY, CallbackInfo ci) {
        if (forest$search != null) {
            forest$search.highlight(graphics, slot);
        }
    }

    /**
     * Runs at the head so a click on the panel is consumed before the screen acts on any slot.
     */
    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void click(MouseButtonEvent event, boolean doubled, CallbackInfoReturnable<Boolean> cir) {
        if (forest$search != null && forest$search.click(event, doubled)) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "mouseDragged", at = @At("HEAD"), cancellable = true)
    private void drag(MouseButtonEvent event, double dx, double dy, CallbackInfoReturnable<Boolean> cir) {
        if (forest$search != null && forest$search.drag(event, dx, dy)) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "mouseReleased", at = @At("HEAD"), cancellable = true)
    private void release(MouseButtonEvent event, CallbackInfoReturnable<Boolean> cir) {
        if (forest$search != null && forest$search.release(event)) {
            cir.setReturnValue(true);
        }
    }

    /**
     * The panel often lies outside the image, so clicks on it are reported as inside and the
     * screen does not treat them as clicks outside the container.
     */
    @Inject(method = "hasClickedOutside", at = @At("HEAD"), cancellable = true)
    private void safe(double mouseX, double mouseY, int left, int top, CallbackInfoReturnable<Boolean> cir) {
        if (forest$search != null && forest$search.contains(mouseX, mouseY)) {
            cir.setReturnValue(false);
        }
    }

}
