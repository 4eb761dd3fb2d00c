/*
 * Checks the progression workbench on the client: the open packet shows the workbench screen for
 * that table, its buttons send requests tagged with the table position, server state enables the
 * spend buttons only for this table, and unavailable state or being out of reach closes it.
 */
package dev.braritec.rpg.client.progression;

import static dev.braritec.rpg.client.BraritecRpgClientTest.click;
import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static dev.braritec.rpg.client.BraritecRpgClientTest.receive;
import static dev.braritec.rpg.client.BraritecRpgClientTest.sent;
import static dev.braritec.rpg.client.BraritecRpgClientTest.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.network.OpenProgressionWorkbenchPayload;
import dev.braritec.rpg.network.ProgressionWorkbenchAction;
import dev.braritec.rpg.network.ProgressionWorkbenchRequestPayload;
import dev.braritec.rpg.network.ProgressionWorkbenchStatePayload;
import dev.braritec.rpg.progression.PlayerProgressionData;
import dev.braritec.rpg.specialization.RpgSpecialization;
import java.util.List;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

/**
 * Every test opens the screen by receiving the open packet for TABLE and checking that the
 * client's current screen is now the workbench screen. Sent requests are read from the last entry
 * of the shared log, so requests from earlier tests do not matter. State packets apply only to the
 * table whose position they carry.
 */
class ProgressionWorkbenchClientTest {
    /**
     * TABLE.east() is (4, 64, -7), a second table used to check that state sent for it is ignored.
     */
    private static final BlockPos TABLE = new BlockPos(3, 64, -7);

    private static Screen openWorkbench() {
        receive(new OpenProgressionWorkbenchPayload(TABLE));
        // assertInstanceOf returns the screen already cast, so callers can click on it directly.
        return assertInstanceOf(ProgressionWorkbenchScreen.class, client().gui.screen());
    }

    @Test
    void openPacketShowsTheWorkbenchAndFletchingButtonSendsTheRequest() {
        Screen screen = openWorkbench();
        assertTrue(click(screen, "fletching.braritec_rpg.short"));
        List<ProgressionWorkbenchRequestPayload> requests = sent(ProgressionWorkbenchRequestPayload.class);
        assertEquals(new ProgressionWorkbenchRequestPayload(TABLE, ProgressionWorkbenchAction.OPEN_FLETCHING), requests.getLast());
    }

    @Test
    void spendButtonsFollowStateForThisTableOnly() {
        Screen screen = openWorkbench();
        // Before any state packet arrives, the spend buttons stay inactive.
        assertFalse(widget(screen, "+").active);
        // The 3 in the points argument gives the player points to spend once the state is
        // accepted.
        PlayerProgressionData points = new PlayerProgressionData(PlayerProgressionData.CURRENT_SCHEMA_VERSION, 1, 3, 0);
        // State for (4, 64, -7) must leave this screen's buttons untouched.
        receive(new ProgressionWorkbenchStatePayload(TABLE.east(), points, RpgSpecialization.NONE, true));
        assertFalse(widget(screen, "+").active);
        receive(new ProgressionWorkbenchStatePayload(TABLE, points, RpgSpecialization.NONE, true));
        // Clicking the first "+" succeeds only if the state for TABLE enabled it. That button maps
        // to SPEND_STRENGTH.
        assertTrue(click(screen, "+"));
        assertEquals(new ProgressionWorkbenchRequestPayload(TABLE, ProgressionWorkbenchAction.SPEND_STRENGTH),
                sent(ProgressionWorkbenchRequestPayload.class).getLast());
    }

    @Test
    void unavailableStateOrLeavingReachClosesTheWorkbench() {
        Screen screen = openWorkbench();
        // An unavailable state for this table closes the screen at once.
        receive(ProgressionWorkbenchStatePayload.unavailable(TABLE));
        assertNotSame(screen, client().gui.screen());
        Screen again = openWorkbench();
        // One tick is enough for the reach check. The test expects the player to be out of reach
        // of TABLE, so the screen closes.
        again.tick();
        assertNotSame(again, client().gui.screen());
    }
}
