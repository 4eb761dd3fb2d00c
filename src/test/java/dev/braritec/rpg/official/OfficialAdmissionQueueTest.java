/*
 * Checks the capacity admission queue: active slots fill first, then the bounded waiting list, and
 * a freed active slot promotes the highest-priority waiting player.
 */
package dev.braritec.rpg.official;

import org.junit.jupiter.api.Test;

import java.util.Optional;
import java.util.UUID;

import static dev.braritec.rpg.official.OfficialAdmissionQueue.Decision.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

class OfficialAdmissionQueueTest {
    @Test
    void fillsSlotsQueuesRejectsAndPromotesByPriority() {
        UUID a = UUID.randomUUID(), b = UUID.randomUUID(), c = UUID.randomUUID(), d = UUID.randomUUID();
        OfficialAdmissionQueue queue = new OfficialAdmissionQueue(1, 2, id -> id.equals(c) ? 3 : 0, () -> 0L);
        assertEquals(ACTIVE, queue.join(a));
        assertEquals(QUEUED, queue.join(b));
        assertEquals(QUEUED, queue.join(c));
        assertEquals(REJECTED_QUEUE_FULL, queue.join(d));
        assertEquals(1, queue.position(c));
        assertEquals(Optional.empty(), queue.leave(b));
        assertEquals(Optional.of(c), queue.leave(a));
        assertEquals(ACTIVE, queue.join(c));
    }
}
