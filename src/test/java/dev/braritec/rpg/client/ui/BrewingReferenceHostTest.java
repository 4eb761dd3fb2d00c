/*
 * Checks the brewing reference as a player sees it in the client host: a brewing stand's screen
 * reads gui/brewing_reference.json and its guide sprites through the client's resources and places
 * its panel beside the stand, whose tooltip shows under the mouse.
 */
package dev.braritec.rpg.client.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.HostProcess;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class BrewingReferenceHostTest {
    @Test
    void brewingStandScreenShowsItsReferencePanel() {
        String out = HostProcess.run("standin.host.ClientHost", List.of(), List.of("Jugador"),
                Map.of("config/forest-accounts.json", "{\"enabled\":true,\"requireCharacter\":false,\"requireDiscord\":false,\"render\":true,\"serviceUrl\":\"http://127.0.0.1:8189\",\"keyFile\":\"\",\"verificationTicks\":1200,\"sessionSeconds\":600,\"mirrorCost\":1,\"invite\":\"https://discord.gg/example\",\"graceSeconds\":86400}"),
                "place minecraft:brewing_stand ~ ~ ~2", "use ~ ~ ~2", "click ui.braritec_rpg.brewing.reference", "screen");
        int opened = out.indexOf("screen: BrewingStandScreen");
        int shown = out.indexOf("> screen", opened);
        int panel = out.indexOf("tooltip: ui.braritec_rpg.brewing.readonly", shown);
        assertTrue(opened > 0 && shown > opened && panel > shown, out);
        assertFalse(out.contains("ui.braritec_rpg.brewing.unavailable") || out.contains("error:"), out);
    }
}
