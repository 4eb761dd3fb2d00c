/*
 * Checks which clients the configuration-phase registry sync admits: named-map clients, Fabric
 * sync only together with the Forest protocol, verified Bedrock, and nobody else.
 */
package dev.braritec.rpg.network;

import dev.braritec.rpg.network.RegistryClientAdmission.Route;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RegistryClientAdmissionTest {

    @Test
    void onlyKnownClientKindsAreAdmitted() {
        assertEquals(Route.NAMED_MAP, RegistryClientAdmission.route(true, false, false, false));
        assertEquals(Route.FABRIC_SYNC, RegistryClientAdmission.route(false, true, true, false));
        assertEquals(Route.REJECT, RegistryClientAdmission.route(false, true, false, false));
        assertEquals(Route.VERIFIED_BEDROCK, RegistryClientAdmission.route(false, true, false, true));
        assertEquals(Route.REJECT, RegistryClientAdmission.route(false, false, true, false));
    }
}
