/*
 * Checks the "network_snapshot" tick task: every 10 ticks the player with the channel is sent the
 * stats, help, details, profession benefits and main snapshot payloads.
 */
package dev.braritec.rpg.network;

import dev.braritec.rpg.TestServer;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class RpgNetworkingTest {

    @Test
    void snapshotTaskSendsClientPayloads() {
        String out = TestServer.run("tick 10");
        for (String id : new String[]{"cross_loader_snapshot", "cross_loader_stats_v1", "cross_loader_help_v1", "profession_benefits"})
            assertTrue(out.contains("payload: braritec_rpg:" + id), id);
    }
}
