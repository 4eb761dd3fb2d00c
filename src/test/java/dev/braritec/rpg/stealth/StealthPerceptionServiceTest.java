/*
 * Checks /sigilo (the player's own visibility and noise) and the perception rules behind the
 * monster awareness stages and the ambush multiplier.
 */
package dev.braritec.rpg.stealth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.config.RpgServerConfig;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

class StealthPerceptionServiceTest {
    /**
     * Keeps only the lines starting with "chat: ", strips that six-character prefix and joins what
     * is left with newlines.
     */
    private static String told(String command) {
        return TestServer.run(command).lines().filter(line -> line.startsWith("chat: "))
                .map(line -> line.substring(6)).collect(Collectors.joining("\n"));
    }

    @Test
    void sigiloReportsVisibilityAndNoise() throws Exception {
        // The whole chat output must be exactly one status key with two integer arguments, so an
        // extra chat line would fail this match.
        assertTrue(told("/sigilo").matches("stealth\\.braritec_rpg\\.status\\[\\d+, \\d+\\]"));
    }

    @Test
    void awarenessStagesFollowTheThresholds() {
        var balance = RpgServerConfig.StealthBalance.defaults();
        // 24.9 stays UNAWARE while 25 is already SUSPICIOUS, so the default threshold of 25 counts
        // as reached.
        assertEquals(StealthAwareness.UNAWARE, StealthPerceptionRules.stage(24.9, balance));
        assertEquals(StealthAwareness.SUSPICIOUS, StealthPerceptionRules.stage(25, balance));
        assertEquals(StealthAwareness.INVESTIGATING, StealthPerceptionRules.stage(55, balance));
        assertEquals(StealthAwareness.DETECTED, StealthPerceptionRules.stage(100, balance));
    }

    @Test
    void ambushMultiplierShrinksWithAwarenessDownToFloor() {
        var balance = RpgServerConfig.StealthBalance.defaults();
        // Awareness -3 gives the full 1.35. Awareness 4 gives 1.19, and 9 gives 1.19 as well, so
        // the floor is already reached at 4. The tolerance is 1e-4.
        assertEquals(1.35F, StealthPerceptionRules.ambushMultiplier(-3, balance), 1e-4);
        assertEquals(1.19F, StealthPerceptionRules.ambushMultiplier(4, balance), 1e-4);
        assertEquals(1.19F, StealthPerceptionRules.ambushMultiplier(9, balance), 1e-4);
    }
}
