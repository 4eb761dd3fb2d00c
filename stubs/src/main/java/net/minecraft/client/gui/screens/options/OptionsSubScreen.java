// Stand-in for Minecraft's OptionsSubScreen: a screen with an options list over a parent.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class OptionsSubScreen extends Screen {
    protected final Screen lastScreen;
    protected final Options options;
    protected OptionsList list;

    public OptionsSubScreen(Screen lastScreen, Options options, Component title) {
        super(title);
        this.lastScreen = lastScreen;
        this.options = options;
    }

    @Override
    protected void init() {
        addContents();
        // The list stands below the title, its rows laid out down the screen.
        list.updateSizeAndPosition(width, height - 65, 32);
        for (AbstractWidget widget : list.widgets()) {
            addRenderableWidget(widget);
        }
    }

    protected void addContents() {
        list = new OptionsList();
        addOptions();
    }

    protected void addOptions() {
    }

    @Override
    public void onClose() {
        if (minecraft != null) {
            minecraft.setScreenAndShow(lastScreen);
        }
    }
}
