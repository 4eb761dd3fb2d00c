/*
 * Checks the introduction schedule: after a login nothing is announced before the interval,
 * immediate needs come before other unlocked topics, and announcements are then spaced apart.
 */
package dev.braritec.rpg.help;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class HelpIntroductionQueueTest {
    @Test
    void loginWaitsThenImmediateNeedsComeFirstAndAreSpaced() {
        var queue = new HelpIntroductionQueue();
        UUID id = UUID.randomUUID();
        var data = ProgressiveHelpData.initial().unlock(HelpTopic.SURVIVAL, true).unlock(HelpTopic.ALCHEMY, false).unlock(HelpTopic.NUTRITION, false);
        long gap = HelpIntroductionQueue.BETWEEN_INTRODUCTIONS_TICKS;
        queue.scheduleAfterLogin(id, 1000);
        queue.schedule(id, 1000);
        assertTrue(queue.poll(id, 1000 + gap - 1, data).isEmpty());
        assertEquals(Optional.of(HelpTopic.NUTRITION), queue.poll(id, 1000 + gap, data));
        var after = data.unlock(HelpTopic.NUTRITION, true);
        assertTrue(queue.poll(id, 1000 + 2 * gap - 1, after).isEmpty());
        assertEquals(Optional.of(HelpTopic.ALCHEMY), queue.poll(id, 1000 + 2 * gap, after));
        assertTrue(queue.poll(id, 1000 + 5 * gap, after.unlock(HelpTopic.ALCHEMY, true)).isEmpty());
    }
}
