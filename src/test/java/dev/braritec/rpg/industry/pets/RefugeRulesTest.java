/*
 * Checks the pet refuge rules (RefugeRules): deadlines and whether a loaded pet matches its
 * refuge record.
 */
package dev.braritec.rpg.industry.pets;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RefugeRulesTest {
    /* An unset deadline is never ready; a pet matches only its own epoch while alive or returning. */
    @Test
    void deadlinesAndMatching() {
        assertFalse(RefugeRules.ready(5_000L, 0L));
        assertFalse(RefugeRules.ready(999L, 1_000L));
        assertTrue(RefugeRules.ready(1_000L, 1_000L));
        assertTrue(RefugeRules.matching(3L, 3L, "ALIVE"));
        assertTrue(RefugeRules.matching(3L, 3L, "RETURNING"));
        assertFalse(RefugeRules.matching(2L, 3L, "ALIVE"));
        assertFalse(RefugeRules.matching(3L, 3L, "DEAD"));
    }
}
