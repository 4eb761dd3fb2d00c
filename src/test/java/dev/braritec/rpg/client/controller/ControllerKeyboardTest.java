/*
 * Checks the gamepad on-screen keyboard on the help book's focused search box: A types the selected
 * character, the d-pad moves (wrapping to the space/clear/done row), X switches to capitals, the
 * clear cell empties the box, B closes it, and it closes itself once its screen is replaced.
 */
package dev.braritec.rpg.client.controller;

import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static dev.braritec.rpg.client.BraritecRpgClientTest.open;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.client.help.RpgHelpScreen;
import dev.braritec.rpg.controller.ControllerButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ControllerKeyboardTest {
    private static void press(ControllerButton... buttons) {
        long mask = 0;
        for (ControllerButton button : buttons) mask |= button.mask();
        ControllerKeyboard.input(mask, mask, System.nanoTime());
    }

    private static EditBox search(Screen screen) {
        return screen.children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast).findFirst().orElseThrow();
    }

    @AfterEach
    void close() {
        ControllerKeyboard.close();
        client().setScreenAndShow(null);
    }

    @Test
    void keysTypeMoveCapitalizeClearAndClose() {
        Screen screen = open(new RpgHelpScreen(null));
        EditBox box = search(screen);
        box.setValue("");
        box.setFocused(true);
        ControllerKeyboard.open(screen, box);
        assertTrue(ControllerKeyboard.visible());
        press(ControllerButton.A);
        press(ControllerButton.DOWN);
        press(ControllerButton.A);
        press(ControllerButton.X);
        press(ControllerButton.A);
        assertEquals("1qQ", box.getValue());
        press(ControllerButton.UP);
        press(ControllerButton.UP);
        press(ControllerButton.RIGHT);
        press(ControllerButton.A);
        assertEquals("", box.getValue());
        press(ControllerButton.B);
        assertFalse(ControllerKeyboard.visible());
        ControllerKeyboard.open(screen, box);
        open(new RpgHelpScreen(null));
        assertFalse(ControllerKeyboard.visible());
    }
}
