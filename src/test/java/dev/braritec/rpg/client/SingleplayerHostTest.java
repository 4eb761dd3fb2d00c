/*
 * Checks the client host as a user runs it: it plays on the integrated server started in its own
 * process, so a new player's character editor (/cuenta) sends its draft and confirm to the server,
 * the server's "saved" closes the screen, and a command that needs the confirmed character opens
 * its menu as the screen registered for it, which it refused before.
 */
package dev.braritec.rpg.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.HostProcess;
import java.util.List;
import org.junit.jupiter.api.Test;

class SingleplayerHostTest {
    @Test
    void characterConfirmedOnTheIntegratedServerThenAMenuOpensAsItsScreen() {
        String out = HostProcess.run("standin.host.ClientHost", List.of(), List.of("Jugador"),
                "/mascotas", "/cuenta", "click account.braritec_rpg.confirm", "tick 20", "/mascotas");
        int refused = out.indexOf("actionbar: account.braritec_rpg.registration_required");
        int editor = out.indexOf("screen: CharacterScreen", refused);
        int saved = out.indexOf("economy.braritec_rpg.saved", editor);
        int closed = out.indexOf("screen: none", saved);
        int menu = out.indexOf("screen: CompanionOrdersScreen", closed);
        assertTrue(refused >= 0 && editor > refused && saved > editor && closed > saved && menu > closed, out);
        assertTrue(!out.contains("error:"), out);
    }
}
