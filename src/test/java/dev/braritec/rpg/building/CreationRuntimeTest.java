/*
 * Checks /creaciones: a player outside an authorized context gets the context notice instead of
 * the creation screen.
 */
package dev.braritec.rpg.building;

import dev.braritec.rpg.TestServer;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CreationRuntimeTest {

    @Test
    void creationsBrowserIsRefusedOutsideAnAuthorizedContext() {
        String out = TestServer.run("/creaciones");
        assertTrue(out.contains("actionbar: community.braritec_rpg.status.context"));
        assertFalse(out.contains("payload: braritec_rpg:"));
    }
}
