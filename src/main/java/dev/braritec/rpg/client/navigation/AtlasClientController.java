/*
 * Installs, once, a handler on AtlasClientBridge that opens a new RpgAtlasScreen for the requested
 * hand. The handler ignores the player argument and always opens the screen on the local client.
 */
package dev.braritec.rpg.client.navigation;

import dev.braritec.rpg.navigation.AtlasClientBridge;

import net.minecraft.client.Minecraft;

/** Opens the atlas screen when the atlas bridge requests it. */
public final class AtlasClientController {
    private static boolean initialized;

    private AtlasClientController() {}

    public static synchronized void initialize() {
        if (initialized) return;
        initialized = true;
        AtlasClientBridge.install((player, hand) ->
                Minecraft.getInstance().setScreenAndShow(new RpgAtlasScreen(hand)));
    }
}
