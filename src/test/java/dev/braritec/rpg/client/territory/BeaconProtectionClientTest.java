/*
 * Checks the beacon tabs: in the client host, the powers of a claimed beacon opened from its base
 * panel, while the player looks at the beacon, show the beacon, protection and defenders tabs and
 * ask the server for that beacon's protection; the protection tab shows the server's answer and the
 * defenders tab opens the defenders screen. Without an aimed block nothing is added or sent.
 */
package dev.braritec.rpg.client.territory;

import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static dev.braritec.rpg.client.BraritecRpgClientTest.sent;
import static dev.braritec.rpg.client.BraritecRpgClientTest.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.HostProcess;
import dev.braritec.rpg.territory.BeaconProtectionRequestPayload;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.BeaconScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.BeaconMenu;
import org.junit.jupiter.api.Test;

class BeaconProtectionClientTest {
    @Test
    void theProtectionTabOfAClaimedBeaconShowsTheServersAnswer() {
        String out = HostProcess.run("standin.host.ClientHost", List.of(), List.of("Jugador"),
                "/cuenta", "click account.braritec_rpg.confirm", "tick 20",
                "fill minecraft:iron_block ~-1 ~ ~2 ~1 ~ ~4", "place minecraft:beacon ~ ~1 ~3", "tick 1",
                "hold minecraft:emerald 4", "tick 1", "/faro reclamar", "hold minecraft:air", "tick 1",
                "use ~ ~1 ~3", "tick 1", "click function.braritec_rpg.base.effects",
                "click beacon_ui.braritec_rpg.tab.protection", "click beacon_ui.braritec_rpg.tab.defenders");
        int effects = out.indexOf("> click function.braritec_rpg.base.effects");
        int answered = out.indexOf("payload: braritec_rpg:beacon_protection_response", effects);
        int tabs = out.indexOf("button: [beacon_ui.braritec_rpg.tab.protection]", out.indexOf("screen: BeaconScreen", effects));
        int protection = out.indexOf("screen: BeaconProtectionScreen", out.indexOf("> click beacon_ui.braritec_rpg.tab.protection"));
        int owned = out.indexOf("text: beacon_ui.braritec_rpg.protection.owned", protection);
        int defenders = out.indexOf("screen: BeaconDefendersScreen", out.indexOf("> click beacon_ui.braritec_rpg.tab.defenders"));
        assertTrue(out.contains("chat: progress.braritec_rpg.claim.claimed"), out);
        assertTrue(answered > effects && tabs > effects && protection > tabs && owned > protection && defenders > owned, out);
        assertTrue(!out.contains("error:"), out);
    }

    @Test
    void withoutAnAimedBlockNothingIsAdded() {
        Minecraft mc = client();
        int before = sent(BeaconProtectionRequestPayload.class).size();
        BeaconScreen screen = new BeaconScreen(new BeaconMenu(3, new SimpleContainer(1)), mc.player.getInventory(), Component.literal("Faro"));
        mc.setScreenAndShow(screen);
        assertThrows(AssertionError.class, () -> widget(screen, "beacon_ui.braritec_rpg.tab.protection"));
        assertEquals(before, sent(BeaconProtectionRequestPayload.class).size());
    }
}
