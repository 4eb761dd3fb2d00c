/*
 * Adds a button that opens the controller settings screen, but only to the controls screen. The
 * current screen is handed to the new screen's constructor.
 */
package dev.braritec.rpg.client.controller.mixin;

import dev.braritec.rpg.client.controller.ControllerSettingsScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.client.gui.screens.options.controls.ControlsScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Controller settings are reached from the vanilla controls screen, which gets an
// extra button when its contents are added.
@Mixin(OptionsSubScreen.class)
abstract class ControllerControlsMixin {
    /**
     * Shadows the options list that the target class fills in addContents.
     */
    @Shadow protected OptionsList list;

    @Inject(method = "addContents", at = @At("TAIL"))
    private void forest$controls(CallbackInfo ci) {
        // The mixin targets the shared OptionsSubScreen base, so every options sub-screen runs
        // this. The instanceof check narrows it to the controls screen. The cast through Object is
        // needed because the mixin class does not extend ControlsScreen.
        if ((Object) this instanceof ControlsScreen) {
            list.addBig(Button.builder(Component.translatable("progress.braritec_rpg.controller.title"),
                btn -> Minecraft.getInstance().setScreenAndShow(new ControllerSettingsScreen((Screen) (Object) this))).build());
        }
    }
}
