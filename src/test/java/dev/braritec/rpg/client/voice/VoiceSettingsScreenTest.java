/*
 * Checks the microphone settings screen: a stored device that is not found shows as unavailable
 * with reset enabled, and reset stores the system default and disables itself.
 */
package dev.braritec.rpg.client.voice;

import static dev.braritec.rpg.client.BraritecRpgClientTest.open;
import static dev.braritec.rpg.client.BraritecRpgClientTest.texts;
import static dev.braritec.rpg.client.BraritecRpgClientTest.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.client.BraritecRpgClientTest;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import org.junit.jupiter.api.Test;

class VoiceSettingsScreenTest {
    @Test
    void missingDeviceShowsUnavailableAndResetStoresTheDefault() {
        // The client is fetched before the store or the screen is touched, and the same call is
        // used again in the finally block to clear the open screen.
        BraritecRpgClientTest.client();
        // The stored id is saved first so the finally block can restore it, leaving later tests
        // with the selection they started with.
        String previous = VoiceSettingsStore.selectedInputDeviceId();
        // The test expects no input device to match this id, so the opened screen has to report it
        // as unavailable.
        VoiceSettingsStore.selectInputDevice("microfono-usb-2230");
        try {
            Screen screen = open(new VoiceSettingsScreen(null));
            // The input label is matched as its key with the unavailable key nested inside it; on
            // failure the message prints every text on the screen.
            assertTrue(texts(screen).contains("[voice_settings.braritec_rpg.input[voice_settings.braritec_rpg.device.unavailable]]"), () -> texts(screen).toString());
            ((Button) widget(screen, "voice_settings.braritec_rpg.reset")).onPress();
            // Reset stores the literal id "default" rather than clearing the setting.
            assertEquals("default", VoiceSettingsStore.selectedInputDeviceId());
            // The same button is looked up again after the press, and it must now be inactive.
            assertFalse(widget(screen, "voice_settings.braritec_rpg.reset").active);
        } finally {
            // Restoring runs even when an assertion fails.
            VoiceSettingsStore.selectInputDevice(previous);
            BraritecRpgClientTest.client().setScreenAndShow(null);
        }
    }
}
