/*
 * Checks the lobby help guide delivery: an allowlisted topic is sent to an admitted player as a
 * lobby guide payload, while an unknown topic or a player the account gate blocks (a new connection
 * whose character is not confirmed yet) gets nothing.
 */
package dev.braritec.rpg.official;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.account.FirstCreation;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LobbyGuidesTest {
    @Test
    void allowlistedTopicIsSentOnlyToAdmittedPlayers() {
        ServerPlayer p = TestServer.host().player();
        FirstCreation.newConnection(() -> {
            LobbyGuides.open(p, "milling");
            assertFalse(TestServer.run("tick 0").contains("payload: braritec_rpg:lobby_guide"));
        });
        IndustryAdmission.at(1790, 3790, () -> {
            LobbyGuides.open(p, "milling");
            assertTrue(TestServer.run("tick 0").contains("payload: braritec_rpg:lobby_guide"));
            LobbyGuides.open(p, "secretos");
            assertFalse(TestServer.run("tick 0").contains("payload: braritec_rpg:lobby_guide"));
        });
    }
}
