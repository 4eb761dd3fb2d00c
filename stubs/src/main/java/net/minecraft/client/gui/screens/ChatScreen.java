// Stand-in for Minecraft's ChatScreen: keeps its starting text.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
    private final String initial;

    /**
     * Ignores the flag, which Minecraft's screen uses.
     */
    public ChatScreen(String initial, boolean fromCommandKey) {
        super(Component.translatable("chat_screen.title"));
        this.initial = initial;
    }

    public String initial() {
        return initial;
    }
}
