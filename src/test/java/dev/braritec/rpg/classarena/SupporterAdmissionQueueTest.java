/*
 * Checks the supporter admission queue as an operator runs it: on a private pilot host (server.properties
 * binds the loopback address), the player list's server-full rejection of the 21st player of 20 is lifted
 * (canPlayerLogin's result, SupporterAdmission.transportSpace), and that player is parked as waiting in the queue.
 */
package dev.braritec.rpg.classarena;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.HostProcess;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import org.junit.jupiter.api.Test;

class SupporterAdmissionQueueTest {
    @Test
    void aSupporterBeyondThePlayerCapWaitsInTheQueue() {
        String[] lines = IntStream.rangeClosed(1, 20).mapToObj(i -> "as P" + i + " tick 0").toArray(String[]::new);
        String out = HostProcess.run("standin.host.ServerHost", List.of("-Dbraritec.official.lobby.privatePilot=true"),
                List.of("Jugador"), Map.of("server.properties", "server-ip=127.0.0.1\n"), lines);
        assertFalse(out.contains("disconnect: multiplayer.disconnect.server_full"), out);
        assertTrue(out.contains("P20 chat: Servidor lleno · cola 1/1"), out);
    }
}
