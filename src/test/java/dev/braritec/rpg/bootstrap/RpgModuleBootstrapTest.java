/*
 * Checks the ordered module initialisation on the started server: tick tasks of the top-level,
 * player-gameplay and support groups are all registered, in that group order.
 */
package dev.braritec.rpg.bootstrap;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.runtime.RpgServerTickCoordinator;
import org.junit.jupiter.api.Test;

class RpgModuleBootstrapTest {
    @Test
    void groupsRegisterTheirTickTasksInOrder() {
        var ids = RpgServerTickCoordinator.diagnostics(TestServer.host().server()).stream()
                .map(RpgServerTickCoordinator.TaskMetrics::id).toList();
        int arena = ids.indexOf("class_arena"), alchemy = ids.indexOf("alchemy_discovery"), balance = ids.indexOf("balance_campaign");
        assertTrue(arena >= 0 && alchemy > arena && balance > alchemy, ids.toString());
        assertTrue(ids.containsAll(java.util.List.of("energy", "progressive_help", "death_remains", "feedback_eligibility", "advancement_milestones")), ids.toString());
    }
}
