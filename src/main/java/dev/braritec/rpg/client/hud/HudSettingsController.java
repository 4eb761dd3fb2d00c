/*
 * Registers one keyboard key mapping for the visual settings screen, guarded so repeated calls add
 * it only once. At the end of every client tick it opens that screen once per queued press, with
 * no parent screen.
 */
package dev.braritec.rpg.client.hud;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;

public final class HudSettingsController {
	private static boolean initialized;

	private HudSettingsController() {
	}

	public static void initialize() {
		if (initialized) {
			return;
		}
		initialized = true;
		KeyMapping openSettings = KeyMappingHelper.registerKeyMapping(new KeyMapping(
				"key.braritec_rpg.hud_settings",
				InputConstants.Type.KEYBOARD,
				InputConstants.KEY_0,
				KeyMapping.Category.MISC));
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			while (openSettings.consumeClick()) {
				client.setScreenAndShow(new RpgHudSettingsScreen(null));
			}
		});
	}
}
