/*
 * Checks the spyglass inspection request: it is answered with a response carrying the request's
 * sequence (empty while the player is not scoping), and a second request within four ticks is
 * dropped by the rate limit.
 */
package dev.braritec.rpg.spyglass;

import dev.braritec.rpg.TestServer;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SpyglassNetworkingTest {
    private static int ask(int sequence) {
        var player = TestServer.host().player();
        ServerPlayNetworking.getReceiver(SpyglassInspectRequestPayload.TYPE).receive(new SpyglassInspectRequestPayload(sequence),
                new ServerPlayNetworking.Context(player.level().getServer(), player, payload -> { }));
        return ServerPlayNetworking.sent(player).size();
    }

    @Test
    void requestIsAnsweredWithItsSequenceAndRateLimited() {
        var player = TestServer.host().player();
        try {
            TestServer.run("tick 5");
            int before = ServerPlayNetworking.sent(player).size();
            assertEquals(before + 1, ask(1207));
            var response = assertInstanceOf(SpyglassInspectResponsePayload.class, ServerPlayNetworking.sent(player).getLast());
            assertEquals(1207, response.sequence());
            assertTrue(response.target().isEmpty());
            assertEquals(before + 1, ask(1208));
        } finally {
            TestServer.run("tick 0");
        }
    }
}
