/*
 * Checks the contextual tutorials screen: opening it asks for the tutorial document and asks
 * again every 40 ticks, skip and pause send their orientation commands, and closing stops the
 * document and returns to the parent screen.
 */
package dev.braritec.rpg.client.help;

import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static dev.braritec.rpg.client.BraritecRpgClientTest.click;
import static dev.braritec.rpg.client.BraritecRpgClientTest.open;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;

class ContextTutorialScreenTest {
    private static List<String> commands() {
        // Commands the client connection recorded, in order; each check reads only the newest one.
        return client().getConnection().commands();
    }

    @Test
    void tutorialCommandsAndDocumentHeartbeat() {
        // An anonymous Screen serves as the parent so that closing can be checked to return this
        // exact instance.
        Screen parent = open(new Screen(Component.literal("Ayuda")) { });
        Screen screen = open(new ContextTutorialScreen(parent));
        // The document request goes out as soon as the screen opens, with no tick needed.
        assertEquals("rpgjournal document contextual_tutorial", commands().getLast());
        assertTrue(click(screen, "context_tutorial.braritec_rpg.omit"));
        assertEquals("orientacion mill omitir", commands().getLast());
        assertTrue(click(screen, "context_tutorial.braritec_rpg.pause"));
        assertEquals("orientacion pausa", commands().getLast());
        // Counting ticks from the opening, after 39 ticks the newest command is still the pause
        // one; the 40th tick sends the document request again.
        for (int i = 0; i < 39; i++) screen.tick();
        assertEquals("orientacion pausa", commands().getLast());
        screen.tick();
        assertEquals("rpgjournal document contextual_tutorial", commands().getLast());
        screen.onClose();
        // Closing sends "none" so the server stops sending the document once the screen is gone.
        assertEquals("rpgjournal document none", commands().getLast());
        assertSame(parent, client().gui.screen());
        // No screen is left open for the next test.
        client().setScreenAndShow(null);
    }
}
