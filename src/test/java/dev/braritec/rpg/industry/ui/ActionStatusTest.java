/*
 * Checks action-status notices (ActionStatus.notice/principal): the most severe status wins, and
 * a repeated notice on a channel is held back for 60 ticks.
 */
package dev.braritec.rpg.industry.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import dev.braritec.rpg.TestServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class ActionStatusTest {
    /* Lower categories outrank higher ones; nothing observed is unknown; codes must be lowercase. */
    @Test
    void principalStatus() {
        ActionStatus jam = ActionStatus.of(ActionStatus.Category.INTERVENTION, "jam");
        assertEquals(jam, ActionStatus.principal(List.of(ActionStatus.of(ActionStatus.Category.WAITING, "fuel"), jam)));
        assertEquals("unobserved", ActionStatus.principal(List.of()).code());
        assertThrows(IllegalArgumentException.class, () -> ActionStatus.of(ActionStatus.Category.WORKING, "Bad-Code"));
    }

    /* A notice reaches the action bar once, is held back on repeat, and is sent again after 60 ticks. */
    @Test
    void noticeThrottled() {
        ServerPlayer p = TestServer.host().player();
        ActionStatus fuel = ActionStatus.of(ActionStatus.Category.WAITING, "fuel");
        assertTrue(fuel.notice(p, "industry_test_channel"));
        assertTrue(TestServer.run("tick 1").contains("actionbar: [~] purpose.braritec_rpg.status.reason.fuel · purpose.braritec_rpg.status.fuel.next"));
        assertFalse(fuel.notice(p, "industry_test_channel"));
        assertTrue(ActionStatus.of(ActionStatus.Category.WAITING, "power").notice(p, "industry_test_channel"));
        assertTrue(fuel.notice(p, "industry_test_channel"));
        TestServer.run("tick 60");
        assertTrue(fuel.notice(p, "industry_test_channel"));
        TestServer.run("tick 1");
    }
}
