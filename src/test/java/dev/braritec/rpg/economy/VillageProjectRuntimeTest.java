/*
 * Checks the /aldea village project commands away from any village: status and planning are
 * refused, and starting without a fresh plot preview is refused.
 */
package dev.braritec.rpg.economy;

import dev.braritec.rpg.TestServer;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class VillageProjectRuntimeTest {

    @Test
    void projectsNeedAVillageAndAPreview() {
        assertTrue(TestServer.run("/aldea").contains("chat: village_project.braritec_rpg.no_village"));
        assertTrue(TestServer.run("/aldea estado").contains("chat: village_project.braritec_rpg.no_village"));
        assertTrue(TestServer.run("/aldea comenzar granero").contains("chat: village_project.braritec_rpg.preview_expired"));
    }
}
