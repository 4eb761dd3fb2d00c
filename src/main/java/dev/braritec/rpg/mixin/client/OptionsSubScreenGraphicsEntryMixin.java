/*
 * After an options subscreen fills its list, adds a header and a wide button to two screens. Video
 * settings get a button that opens the mod's HUD settings, and sound settings get one that opens
 * voice settings. The hook targets the shared OptionsSubScreen method, so the instanceof checks
 * decide which screen gets which entry, and every other subscreen is left alone.
 */
package dev.braritec.rpg.mixin.client;

import dev.braritec.rpg.client.hud.RpgHudSettingsScreen;
import dev.braritec.rpg.client.voice.VoiceSettingsScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.client.gui.screens.options.SoundOptionsScreen;
import net.minecraft.client.gui.screens.options.VideoSettingsScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Añade la entrada del HUD del mod en Vídeo y la de voz en Sonido. */
@Mixin(OptionsSubScreen.class)
abstract class OptionsSubScreenGraphicsEntryMixin {

    /**
     * Shadowed option list of the subscreen. Entries added here land after all vanilla entries,
     * because the hook runs at TAIL.
     */
    @Shadow
    protected OptionsList list;

    @Inject(method = "addContents", at = @At("TAIL"))
    private void braritecRpg$addGraphicsEntry(CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not declared as a subtype
        // of the screen classes.
        if ((Object) this instanceof VideoSettingsScreen) {
            list.addHeader(Component.translatable("graphics_settings.braritec_rpg.mod_section"));
            // The click handler ignores its button argument and opens the HUD screen, passing this
            // screen to its constructor. All label and tooltip text comes from translation keys,
            // so each key needs a language entry.
            list.addBig(Button.builder(
                            Component.translatable("graphics_settings.braritec_rpg.open"),
                            ignored -> Minecraft.getInstance().setScreenAndShow(
                                    new RpgHudSettingsScreen((Screen) (Object) this)))
                    .tooltip(Tooltip.create(Component.translatable(
                            "graphics_settings.braritec_rpg.open.tooltip")))
                    .build());
        } else if ((Object) this instanceof SoundOptionsScreen) {
            list.addHeader(Component.translatable("voice_settings.braritec_rpg.section"));
            // Same layout as the video entry, but with the voice keys and VoiceSettingsScreen.
            list.addBig(Button.builder(
                            Component.translatable("voice_settings.braritec_rpg.open"),
                            ignored -> Minecraft.getInstance().setScreenAndShow(
                                    new VoiceSettingsScreen((Screen) (Object) this)))
                    .tooltip(Tooltip.create(Component.translatable(
                            "voice_settings.braritec_rpg.open.tooltip")))
                    .build());
        }
    }

}
