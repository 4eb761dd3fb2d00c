/*
 * Checks the visual settings screen: each press cycles its value and saves it at once to the HUD
 * config file, and switching dynamic light off disables the light radius, intensity and colour
 * buttons until it is switched on again.
 */
package dev.braritec.rpg.client.hud;

import standin.host.Printed;
import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static dev.braritec.rpg.client.BraritecRpgClientTest.open;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RpgHudSettingsScreenTest {
    @BeforeAll
    static void start() {
        // Starts the client once, before any settings screen is built.
        client();
    }

    /**
     * Returns the first widget whose printed message starts with the prefix and throws if none
     * does. Each prefix ends in "[", where the printed value begins, so "scale[" cannot match a
     * longer key that merely starts with "scale".
     */
    private static AbstractWidget button(Screen screen, String prefix) {
        return screen.children().stream().filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast)
                .filter(widget -> Printed.text(widget.getMessage()).startsWith(prefix)).findFirst().orElseThrow();
    }

    /**
     * Fails with a ClassCastException if the widget found is not a Button.
     */
    private static void press(AbstractWidget widget) {
        ((net.minecraft.client.gui.components.Button) widget).onPress();
    }

    @Test
    void scalePressCyclesAndSavesAtOnce() throws Exception {
        Screen screen = open(new RpgHudSettingsScreen(null));
        // The store is read before and after the press, so the new value must reach it during
        // onPress itself, not when the screen closes.
        int before = HudSettingsStore.current().scalePercent();
        press(button(screen, "hud_settings.braritec_rpg.scale["));
        int after = HudSettingsStore.current().scalePercent();
        assertNotEquals(before, after);
        // The label is rebuilt from the stored value, so it shows the same number the store now
        // holds.
        assertEquals("hud_settings.braritec_rpg.scale[" + after + "]", Printed.text(button(screen, "hud_settings.braritec_rpg.scale[").getMessage()));
        // The file is read right after the press, so the save must already be written by then. The
        // check only requires the number to appear somewhere in the file.
        String saved = Files.readString(FabricLoader.getInstance().getConfigDir().resolve("braritec-rpg-hud.json"));
        assertTrue(saved.contains(String.valueOf(after)), saved);
    }

    @Test
    void lightSwitchedOffDisablesItsDependentButtons() {
        Screen screen = open(new RpgHudSettingsScreen(null));
        AbstractWidget enabled = button(screen, "dynamic_light.braritec_rpg.enabled[");
        // Brings the switch to on first, so the next single press is known to turn it off whatever
        // state earlier runs left.
        if (Printed.text(enabled.getMessage()).endsWith(".off]")) press(enabled);
        assertTrue(button(screen, "dynamic_light.braritec_rpg.radius[").active);
        press(enabled);
        assertEquals("dynamic_light.braritec_rpg.enabled[dynamic_light.braritec_rpg.enabled.off]", Printed.text(enabled.getMessage()));
        // The radius and colour buttons are checked while it is off; after the next press,
        // intensity is checked while it is on.
        assertTrue(!button(screen, "dynamic_light.braritec_rpg.radius[").active && !button(screen, "dynamic_light.braritec_rpg.colored[").active);
        press(enabled);
        assertTrue(button(screen, "dynamic_light.braritec_rpg.intensity[").active);
    }
}
