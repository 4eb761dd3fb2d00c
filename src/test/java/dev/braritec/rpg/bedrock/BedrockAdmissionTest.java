/*
 * Checks the installed Bedrock admission and its evidence on a server without Geyser: the joined
 * Java player is routed as Java, and the catalog evidence reports incomplete, unloaded coverage.
 */
package dev.braritec.rpg.bedrock;

import com.google.gson.JsonParser;
import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.resourcepack.BedrockPackAdmission;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class BedrockAdmissionTest {

    @Test
    void javaPlayersPassAndEvidenceShowsNoBridge() {
        var player = TestServer.host().player();
        assertEquals(BedrockPackAdmission.Route.JAVA, BedrockPackAdmission.route(player.getUUID()));
        var evidence = JsonParser.parseString(BedrockInterfaceService.catalogEvidence()).getAsJsonObject();
        assertFalse(evidence.get("complete").getAsBoolean());
        assertFalse(evidence.get("bridgeLoaded").getAsBoolean());
    }
}
