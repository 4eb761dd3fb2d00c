/*
 * Checks the registry route of the configuration phase as joins go through it
 * (RegistryConfigurationBridge's CONFIGURE): a Fabric client with the mod (Fabric's registry sync and
 * the mod's quality channel) comes in, while a client that registered none of those channels is refused
 * with the mod's message before it plays.
 */
package dev.braritec.rpg.network;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.HostProcess;
import java.util.List;
import org.junit.jupiter.api.Test;

class RegistryRouteJoinJobTest {

    @Test
    void aClientWithoutTheChannelsIsRefusedAndAModdedOneJoins() {
        String out = HostProcess.run("standin.host.ServerHost", List.of(), List.of("Jugador", "--vanilla"), "as Rival chat hola");
        assertTrue(out.contains("disconnect: Actualiza Forest: el cliente no puede sincronizar los registros del servidor."), out);
        assertFalse(out.contains("server: Jugador joined"), out);
        assertTrue(out.contains("server: Rival joined") && out.contains("Rival chat: chat.type.text[Rival, hola]"), out);
    }
}
