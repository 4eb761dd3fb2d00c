/*
 * Registers the keyboard key mapping of the progressive help book, guarded so repeated calls add
 * it only once. Its name is the same one the controller action uses, so a controller binding and
 * the key open the same reader. At the end of every client tick each queued press opens the help
 * reader over the screen shown at that moment, and only while a player is in a world, because the
 * reader lists the topics stored on the local player.
 */
package dev.braritec.rpg.client.help;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;

public final class ProgressiveHelpClient {
    /**
     * GLFW code of the H key, the default binding of the help book.
     */
    private static final int DEFAULT_KEY = 72;
    private static boolean initialized;

    private ProgressiveHelpClient() {
    }

    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        KeyMapping openHelp = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.braritec_rpg.progressive_help",
                InputConstants.Type.KEYBOARD,
                DEFAULT_KEY,
                KeyMapping.Category.MISC));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            while (openHelp.consumeClick()) {
                // Presses made outside a world are drained without opening anything.
                if (client.player != null) {
                    client.setScreenAndShow(new RpgHelpScreen(client.gui.screen()));
                }
            }
        });
    }
}
