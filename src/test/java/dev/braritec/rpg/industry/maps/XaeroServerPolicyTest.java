/*
 * Checks /mapaforest (XaeroServerPolicy.commands): the map policy status document, which reports
 * that no Xaero map mod is present on the stand-in server.
 */
package dev.braritec.rpg.industry.maps;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import org.junit.jupiter.api.Test;

class XaeroServerPolicyTest {
    /* The status names the absent map mods, the policy, anti-xray and scope lines. */
    @Test
    void statusDocument() {
        String out = TestServer.run("/mapaforest");
        assertTrue(out.contains("chat: maps.braritec_rpg.state.absent\nmaps.braritec_rpg.policy\nmaps.braritec_rpg.xray.enabled\nmaps.braritec_rpg.scope"), out);
    }
}
