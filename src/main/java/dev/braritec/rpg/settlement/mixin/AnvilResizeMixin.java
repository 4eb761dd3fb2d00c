/*
 * Wraps resize so that a flag is raised for the whole rebuild, and cancels onNameChanged at its
 * head while that flag is set. Name changes made outside a resize still reach the screen's
 * handler.
 */
package dev.braritec.rpg.settlement.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.client.gui.screens.inventory.AnvilScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Ignores rename callbacks fired while the anvil screen is rebuilt on resize.
 */
@Mixin(AnvilScreen.class)
abstract class AnvilResizeMixin {
    @Unique
    private boolean forest$rebuildingAnvil;

    @WrapMethod(method = "resize")
    private void forest$preserveQuote(int width, int height, Operation<Void> original) {
        // The previous value is restored rather than cleared, so a nested resize leaves the flag
        // raised for the outer call.
        boolean before = this.forest$rebuildingAnvil;
        this.forest$rebuildingAnvil = true;
        try {
            original.call(width, height);
        } finally {
            this.forest$rebuildingAnvil = before;
        }
    }

    @Inject(method = "onNameChanged", at = @At("HEAD"), cancellable = true)
    private void forest$realRenamesOnly(String name, CallbackInfo info) {
        if (this.forest$rebuildingAnvil) info.cancel();
    }
}
