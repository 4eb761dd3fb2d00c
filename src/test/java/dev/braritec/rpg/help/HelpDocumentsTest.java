/*
 * Checks the help document requests: only dynamic topics open, opens are throttled to one per
 * five ticks, a repeat of the live topic reports no change, and closing empties the snapshot.
 */
package dev.braritec.rpg.help;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import org.junit.jupiter.api.Test;

class HelpDocumentsTest {
    @Test
    void requestsAreThrottledAndSnapshotFollowsTheOpenTopic() {
        var player = TestServer.host().player();
        TestServer.run("tick 6");
        HelpDocuments.request(player, "none");
        TestServer.run("tick 6");
        assertEquals(0, HelpDocuments.request(player, "not_a_topic"));
        assertEquals(2, HelpDocuments.request(player, "copper"));
        assertEquals(0, HelpDocuments.request(player, "survival"));
        assertTrue(HelpDocuments.snapshot(player).containsKey("copper"));
        TestServer.run("tick 6");
        assertEquals(1, HelpDocuments.request(player, "copper"));
        assertEquals(2, HelpDocuments.request(player, "none"));
        assertTrue(HelpDocuments.snapshot(player).isEmpty());
        assertEquals(1, HelpDocuments.request(player, "none"));
    }
}
