/*
 * Checks /generador crear confirmar: a generator is refused where the player is not looking at a
 * recognised structure.
 */
package dev.braritec.rpg.challenge;

import dev.braritec.rpg.TestServer;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GeneralChallengeRuntimeTest {

    @Test
    void generatorOutsideAStructureIsRefused() {
        int before = ChallengeGeneratorState.get(TestServer.host().server()).entries().size();
        String out = TestServer.run("/generador crear confirmar");
        assertTrue(out.contains("La posición no pertenece a una estructura reconocida."));
        assertFalse(out.contains("Generador de desafío básico creado."));
        assertEquals(before, ChallengeGeneratorState.get(TestServer.host().server()).entries().size());
    }
}
