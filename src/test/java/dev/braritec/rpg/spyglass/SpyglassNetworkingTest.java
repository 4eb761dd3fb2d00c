/*
 * Checks the spyglass inspection request: it is answered with a response carrying the request's
 * sequence (empty while the player is not scoping), and a second request within four ticks is
 * dropped by the rate limit; in the client host, a player looking through the vanilla spyglass at a
 * zombie gets the zombie's snapshot drawn in the panel.
 */
package dev.braritec.rpg.spyglass;

import dev.braritec.rpg.HostProcess;
import dev.braritec.rpg.TestServer;
import java.util.List;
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

    /* A zombie 5 blocks ahead: the client host's player raises a spyglass, and the client's request is answered with the zombie. */
    @Test
    void scopedZombieIsInspected() {
        String out = HostProcess.run("standin.host.ClientHost", List.of(), List.of("Jugador"),
                "/cuenta", "click account.braritec_rpg.confirm", "tick 20", "summon minecraft:zombie ~ ~ ~5 {NoAI:1b}",
                "hold minecraft:spyglass", "tick 1", "use", "tick 1", "hud");
        int answered = out.indexOf("payload: braritec_rpg:spyglass_inspect_response", out.indexOf("> use"));
        int panel = out.indexOf("hud: braritec_rpg:spyglass_enemy_panel", answered);
        assertTrue(answered > 0 && panel > answered && out.indexOf("text: entity.minecraft.z", panel) > panel, out);
        assertTrue(!out.contains("error:"), out);
    }
}
