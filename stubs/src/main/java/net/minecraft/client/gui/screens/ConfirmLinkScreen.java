// Stand-in for Minecraft's ConfirmLinkScreen: asks before opening a link (here: records it).
package net.minecraft.client.gui.screens;

import java.net.URI;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class ConfirmLinkScreen extends Screen {
    private final Screen parent;
    private final String url;

    public ConfirmLinkScreen(Screen parent, String url) {
        super(Component.translatable("chat.link.confirmTrusted"));
        this.parent = parent;
        this.url = url;
    }

    public static void confirmLinkNow(Screen parent, URI uri, boolean trusted) {
        // Ignores trusted; nothing here opens the link, as the game's Open button does.
        Minecraft.getInstance().setScreenAndShow(new ConfirmLinkScreen(parent, uri.toString()));
    }

    public static void confirmLinkNow(Screen parent, String url, boolean trusted) {
        Minecraft.getInstance().setScreenAndShow(new ConfirmLinkScreen(parent, url));
    }

    public String url() {
        return url;
    }
}
