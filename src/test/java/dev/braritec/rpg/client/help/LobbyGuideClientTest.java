/*
 * Checks the lobby guide delivery: a guide packet opens the help reader at its topic over the
 * current screen, and a guide bound to a connection that is no longer the client's opens nothing.
 */
package dev.braritec.rpg.client.help;

import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static dev.braritec.rpg.client.BraritecRpgClientTest.receive;
import static dev.braritec.rpg.client.BraritecRpgClientTest.texts;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.official.LobbyGuides;
import net.minecraft.network.Connection;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LobbyGuideClientTest {
    @AfterEach
    void close() {
        client().setScreenAndShow(null);
    }

    @Test
    void guideOpensItsTopicOnlyForTheCurrentConnection() {
        client().setScreenAndShow(null);
        receive(new LobbyGuides.View("milling"));
        HelpReaderScreen reader = assertInstanceOf(HelpReaderScreen.class, client().gui.screen());
        assertTrue(texts(reader).stream().anyMatch(t -> t.contains("milling")), () -> texts(reader).toString());
        client().setScreenAndShow(null);
        LobbyGuideClient.acceptForConnection(new LobbyGuides.View("milling"), new Connection());
        assertNull(client().gui.screen());
    }
}
