/*
 * Checks a Bedrock player's join through the configuration phase as the server host joins it (--bedrock):
 * BedrockPackBridge.route admits it when Geyser forces the pack the operator approved (the stack its
 * session was offered, tracked from SessionLoadResourcePacksEvent) and the session's stack is dropped
 * with SessionDisconnectEvent at the leave; without the pack the mod's admission refuses it.
 */
package dev.braritec.rpg.bedrock;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.HostProcess;
import java.util.List;
import org.junit.jupiter.api.Test;

class BedrockPackAdmissionJobTest {
    private static final List<String> BEDROCK = List.of("Jugador", "--bedrock");

    @Test
    void aBedrockJoinIsAdmittedWithTheApprovedPackAndRefusedWithoutIt() {
        String hash = HostProcess.BEDROCK_ALLOWED.get(1).substring(HostProcess.BEDROCK_ALLOWED.get(1).indexOf('=') + 1);
        String admitted = HostProcess.run("standin.host.ServerHost", HostProcess.BEDROCK_ALLOWED, BEDROCK, HostProcess.BEDROCK_PACK, "leave");
        int offered = admitted.indexOf("bedrock: resource packs [" + hash + "]");
        int joined = admitted.indexOf("server: Jugador joined from Bedrock");
        int left = admitted.indexOf("server: Jugador left");
        assertTrue(offered >= 0 && joined > offered && left > joined && admitted.indexOf("bedrock: disconnected") > left, admitted);
        String refused = HostProcess.run("standin.host.ServerHost", HostProcess.BEDROCK_ALLOWED, BEDROCK, "leave");
        assertTrue(refused.contains("disconnect: Actualiza Forest: el cliente no puede sincronizar los registros del servidor."), refused);
        assertFalse(refused.contains("joined from Bedrock"), refused);
    }
}
