/*
 * Checks the community catalogue's open-air designs in the client host: the harbour, railway,
 * suspended and thermal designs show their shipped titles in the gallery, and a click on each
 * opens its detail.
 */
package dev.braritec.rpg.building.community;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.HostProcess;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class CatalogueDesignsHostTest {
    private static final List<String> TITLES = List.of("Harbour quay - Expanded", "Railway platform - Expanded",
            "Suspended walkway - Expanded", "Thermal terrace - Expanded");

    @Test
    void eachOpenAirDesignOpensItsDetail() {
        List<String> lines = new java.util.ArrayList<>(List.of("/creaciones", "tick 5"));
        for (String title : TITLES) lines.addAll(List.of("click " + title, "close", "tick 20"));
        String out = HostProcess.run("standin.host.ClientHost", List.of(), List.of("Jugador"),
                Map.of("config/forest-accounts.json", "{\"enabled\":true,\"requireCharacter\":false,\"requireDiscord\":false,\"render\":true,\"serviceUrl\":\"http://127.0.0.1:8189\",\"keyFile\":\"\",\"verificationTicks\":1200,\"sessionSeconds\":600,\"mirrorCost\":1,\"invite\":\"https://discord.gg/example\",\"graceSeconds\":86400}"), lines.toArray(String[]::new));
        for (String title : TITLES) {
            int clicked = out.indexOf("> click " + title);
            int detail = out.indexOf("screen: CommunityCreationScreen", clicked);
            assertTrue(clicked > 0 && detail > clicked && out.indexOf("text: " + title, detail) > detail, title + "\n" + out);
        }
        assertTrue(!out.contains("error:"), out);
    }
}
