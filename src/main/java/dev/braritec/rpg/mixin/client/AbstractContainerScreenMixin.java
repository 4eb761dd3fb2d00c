/*
 * Gives container screens extra behaviour and exposes their layout. The shadowed position and size
 * fields are returned through InventoryScreenAccess, so panel and overlay code can place itself
 * relative to the container. Slot clicks go first to InventoryManagementClient, which can swallow
 * them. The outside-click test is overridden so that clicks on the RPG panel, the inventory
 * management overlay, the calibrated hopper area or an alchemy panel do not count as leaving the
 * container.
 */
package dev.braritec.rpg.mixin.client;

import dev.braritec.rpg.client.hopper.CalibratedHopperClient;
import dev.braritec.rpg.client.inventory.AlchemyRecipePanelAccess;
import dev.braritec.rpg.client.inventory.InventoryManagementClient;
import dev.braritec.rpg.client.inventory.InventoryManagementOverlay;
import dev.braritec.rpg.client.inventory.InventoryScreenAccess;
import dev.braritec.rpg.client.panel.RpgInventoryPanel;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractContainerScreen.class)
abstract class AbstractContainerScreenMixin implements InventoryScreenAccess {
    @Shadow @Final protected int imageWidth;

    @Shadow @Final protected int imageHeight;

    @Shadow protected int leftPos;

    @Shadow protected int topPos;

    /**
     * These getters read the fields on every call, so callers get the current values rather than
     * ones captured earlier.
     */
    @Override
    public int braritecRpg$left() {
        return leftPos;
    }

    @Override
    public int braritecRpg$top() {
        return topPos;
    }

    @Override
    public int braritecRpg$imageWidth() {
        return imageWidth;
    }

    @Override
    public int braritecRpg$imageHeight() {
        return imageHeight;
    }

    @Inject(method = "slotClicked(Lnet/minecraft/world/inventory/Slot;IILnet/minecraft/world/inventory/ContainerInput;)V", at = @At("HEAD"),
            cancellable = true)
    private void braritecRpg$handleInventoryLock(
            Slot slot,
            int slotId,
            int mouseButton,
            ContainerInput input,
            CallbackInfo callback
    ) {
        // The double cast lets the mixin pass itself as a Screen, since at run time this object is
        // the AbstractContainerScreen. A true result cancels the call at HEAD, so the vanilla slot
        // handling never runs.
        if (InventoryManagementClient.handleSlotClick((Screen) (Object) this, slot, mouseButton, input)) {
            callback.cancel();
        }
    }

    @Inject(method = "hasClickedOutside", at = @At("HEAD"), cancellable = true)
    private void braritecRpg$includeRpgPanel(
            double mouseX,
            double mouseY,
            int containerLeft,
            int containerTop,
            CallbackInfoReturnable<Boolean> callback
    ) {
        // The checks run in order and the first hit answers false. When none hits, the callback is
        // left untouched and the vanilla outside test decides.
        if (RpgInventoryPanel.isPointInsidePanel((Screen) (Object) this, mouseX, mouseY)) {
            callback.setReturnValue(false);
        } else if (InventoryManagementOverlay.contains((Screen) (Object) this, mouseX, mouseY)) {
            callback.setReturnValue(false);
        } else if (CalibratedHopperClient.isPointInside((Screen) (Object) this, mouseX, mouseY)) {
            callback.setReturnValue(false);
        } else if (this instanceof AlchemyRecipePanelAccess panel && panel.braritecRpg$isInsideAlchemyPanel(mouseX, mouseY)) {
            callback.setReturnValue(false);
        }
    }
}
