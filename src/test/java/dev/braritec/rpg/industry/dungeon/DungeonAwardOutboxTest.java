/*
 * Checks the bounds of queued dungeon awards (DungeonAwardOutbox.Award): malformed keys, runs,
 * experience amounts and repeated owed players are refused before anything is queued.
 */
package dev.braritec.rpg.industry.dungeon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class DungeonAwardOutboxTest {
    /* A well-formed award is kept; malformed keys, runs, experience and repeated players are refused. */
    @Test
    void awardBounds() {
        UUID one = UUID.randomUUID();
        assertEquals(List.of(one), new DungeonAwardOutbox.Award("ab".repeat(32), 1L, "s", 1L, 1_000_000, List.of(one)).owed());
        assertThrows(IllegalArgumentException.class, () -> new DungeonAwardOutbox.Award("XYZ", 1L, "s", 1L, 1, List.of(one)));
        assertThrows(IllegalArgumentException.class, () -> new DungeonAwardOutbox.Award("ab".repeat(32), 0L, "s", 1L, 1, List.of(one)));
        assertThrows(IllegalArgumentException.class, () -> new DungeonAwardOutbox.Award("ab".repeat(32), 1L, "s", 1L, 1_000_001, List.of(one)));
        assertThrows(IllegalArgumentException.class, () -> new DungeonAwardOutbox.Award("ab".repeat(32), 1L, "s", 1L, 1, List.of(one, one)));
    }
}
