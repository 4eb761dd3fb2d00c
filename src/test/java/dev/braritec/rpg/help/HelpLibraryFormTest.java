/*
 * Checks the help library a Bedrock player opens from the main form (/rpg bedrock, the library button): its
 * topics are listed by their titles from the language files, and a search for a topic's title finds that topic.
 */
package dev.braritec.rpg.help;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.HostProcess;
import java.util.List;
import org.junit.jupiter.api.Test;

class HelpLibraryFormTest {
    @Test
    void theLibraryListsTitledTopicsAndSearchFindsOneByItsTitle() {
        String out = HostProcess.run("standin.host.ServerHost", HostProcess.BEDROCK_ALLOWED,
                List.of("Jugador", "--bedrock"), HostProcess.BEDROCK_PACK, "/cuenta", "form 8", "tick 5", "form close", "/rpg bedrock", "form 2", "tick 1",
                "form 8", "tick 1", "form [\"Milling\"]", "tick 1");
        int library = out.indexOf("form: academy.braritec_rpg.ui.library · 1/");
        assertTrue(library >= 0 && out.indexOf("[0] Contextual tutorial", library) > library, out);
        int found = out.indexOf("form: academy.braritec_rpg.ui.library · 1/1", out.indexOf("> form [\"Milling\"]"));
        assertTrue(found >= 0 && out.indexOf("[0] Milling", found) > found, out);
    }
}
