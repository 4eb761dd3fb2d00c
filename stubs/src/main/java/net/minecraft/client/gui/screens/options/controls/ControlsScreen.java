// Stand-in for Minecraft's ControlsScreen.
package net.minecraft.client.gui.screens.options.controls;

import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.network.chat.Component;

public class ControlsScreen extends OptionsSubScreen {
    /**
     * Minecraft's adds control options; this adds none.
     */
    public ControlsScreen(Screen lastScreen, Options options) {
        super(lastScreen, options, Component.translatable("controls.title"));
    }
}
