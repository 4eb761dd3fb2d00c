/*
 * Checks the player rules and appeals commands (/normas, /sancion, /apelacion, /denunciar) and the
 * moderator console that lists the filed petitions.
 */
package dev.braritec.rpg.classarena;

import dev.braritec.rpg.TestServer;
import net.minecraft.world.level.storage.LevelResource;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each test drives the shared test server through chat commands and reads back the text the
 * command printed.
 */
class PrisonServiceTest {
    @Test
    void rulesListPrinciplesAndExplainOne() {
        // Without an argument /normas lists the principles, and the translation key appears as it
        // stands in the output; with an id it prints that principle's title.
        assertTrue(TestServer.run("/normas").contains("rules.braritec_rpg.principles.respeto"));
        assertTrue(TestServer.run("/normas respeto").contains("Respeto y privacidad"));
        assertTrue(TestServer.run("/normas regla_revision").contains("Igualdad y revisión"));
    }

    @Test
    void appealIsFiledPrivatelyListedForModeratorsAndThrottled() {
        assertTrue(TestServer.run("/sancion").contains("No tienes ninguna sanción activa."));
        // The group (\S+) takes the ticket id, which is the run of non-space characters between
        // "Solicitud privada " and " guardada".
        Matcher ticket = Pattern.compile("Solicitud privada (\\S+) guardada").matcher(TestServer.run("/apelacion quiero revision"));
        assertTrue(ticket.find());
        Path world = TestServer.host().server().getWorldPath(LevelResource.ROOT);
        // The appeal is stored on disk as a JSON file named after its ticket, under
        // prison/petitions in the world folder.
        assertTrue(Files.exists(world.resolve("prison/petitions/" + ticket.group(1) + ".json")));
        assertTrue(TestServer.run("/moderacion solicitudes").contains(ticket.group(1) + " · apelacion"));
        // This runs straight after the appeal, so a second petition lands inside the throttle
        // window and is refused with the wait message.
        assertTrue(TestServer.run("/denunciar otro asunto").contains("Espera un minuto"));
    }
}
