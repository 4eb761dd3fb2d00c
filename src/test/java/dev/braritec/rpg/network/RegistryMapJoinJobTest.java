/*
 * Checks the named registry map of the configuration phase as the client host joins (--named-map, a
 * client that registers the mod's map channel): RegistryConfigurationBridge's task sends the captured
 * manifest, the client acknowledges it, the acknowledgment completes the task and the player plays.
 */
package dev.braritec.rpg.network;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.HostProcess;
import java.util.List;
import org.junit.jupiter.api.Test;

class RegistryMapJoinJobTest {

    @Test
    void theMapIsSentAcknowledgedAndThePlayerJoins() {
        String out = HostProcess.run("standin.host.ClientHost", List.of(), List.of("Jugador", "--named-map"), "tick 1");
        int sent = out.indexOf("REGISTRY_WIRE_SERVER_SENT bytes=");
        int answered = out.indexOf("sent: payload: braritec_rpg:registry_map_ack_v1", sent);
        int acknowledged = out.indexOf("REGISTRY_WIRE_SERVER_ACK Jugador " + CrossLoaderRegistryManifest.REGISTRIES.size() + " registries", answered);
        assertTrue(sent >= 0 && answered > sent && acknowledged > answered && out.indexOf("server: Jugador joined", acknowledged) > acknowledged, out);
    }
}
