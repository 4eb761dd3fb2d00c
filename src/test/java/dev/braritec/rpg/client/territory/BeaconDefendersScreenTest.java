/*
 * Checks the beacon defenders tab: it asks for the beacon's protection when opened, a response
 * for that beacon gives the owner one row per defender whose buttons cycle the order or remove
 * the post by entity id (no removal for a defender without a post), and a non-owner gets no
 * controls.
 */
package dev.braritec.rpg.client.territory;

import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static dev.braritec.rpg.client.BraritecRpgClientTest.click;
import static dev.braritec.rpg.client.BraritecRpgClientTest.open;
import static dev.braritec.rpg.client.BraritecRpgClientTest.receive;
import static dev.braritec.rpg.client.BraritecRpgClientTest.sent;
import static dev.braritec.rpg.client.BraritecRpgClientTest.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.territory.BeaconProtectionAction;
import dev.braritec.rpg.territory.BeaconProtectionRequestPayload;
import dev.braritec.rpg.territory.BeaconProtectionResponsePayload;
import dev.braritec.rpg.territory.BeaconProtectionSnapshot;
import dev.braritec.rpg.territory.BeaconSiegeOverview;
import dev.braritec.rpg.territory.TerritorialDefenderOrder;
import dev.braritec.rpg.territory.TerritorialDefenderRoster;
import dev.braritec.rpg.territory.TerritorialDefenderStatus;
import dev.braritec.rpg.territory.TerritorialDefenderSummary;
import dev.braritec.rpg.territory.TerritorialDefenderView;
import java.util.List;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.BeaconScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.BeaconMenu;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Each test opens a defenders screen over a beacon screen, checks the query it sends, and then
 * feeds it a snapshot. Buttons are found by their label text.
 */
class BeaconDefendersScreenTest {
    private static final BlockPos BEACON = new BlockPos(2260, 66, 2260);

    /**
     * Builds a parent BeaconScreen on a detached BeaconMenu (container id 3, one-slot container).
     * Opening the defenders screen must send a QUERY with an empty value for BEACON, and only then
     * is the response with an empty message delivered.
     */
    private static Screen defenders(BeaconProtectionSnapshot snapshot) {
        BeaconScreen beacon = new BeaconScreen(new BeaconMenu(3, new SimpleContainer(1)), client().player.getInventory(), Component.literal("Faro"));
        Screen screen = open(new BeaconDefendersScreen(beacon, BEACON, null));
        assertEquals(new BeaconProtectionRequestPayload(BEACON, BeaconProtectionAction.QUERY, ""), sent(BeaconProtectionRequestPayload.class).getLast());
        receive(new BeaconProtectionResponsePayload(snapshot, ""));
        return screen;
    }

    /**
     * Returns every widget whose shown text equals the label, in children order. Rows share
     * labels, so index 0 is the first defender's row, index 1 the second's, and so on.
     */
    private static List<AbstractWidget> buttons(Screen screen, String label) {
        return screen.children().stream().filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast)
                .filter(widget -> widget.getMessage().getString().equals(label)).toList();
    }

    @AfterEach
    void close() {
        client().setScreenAndShow(null);
    }

    @Test
    void ownerCyclesOrdersAndRemovesPostsByEntityId() {
        // Two defenders: 501 is a guarding wolf (last flag true), and 502 is a golem that follows
        // and has no post (last flag false).
        TerritorialDefenderRoster roster = new TerritorialDefenderRoster(new TerritorialDefenderSummary(1, 1, 0, 0, 1), List.of(
                new TerritorialDefenderView(501, "Lobo", "wolf", 80, 80, TerritorialDefenderOrder.DEFEND_CLAIM, TerritorialDefenderStatus.GUARDING, true),
                new TerritorialDefenderView(502, "Golem", "iron_golem", 1000, 1000, TerritorialDefenderOrder.FOLLOW, TerritorialDefenderStatus.WITHOUT_POST, false)));
        // The snapshot's second flag is true here and false in the non-owner test; that is the
        // only flag that differs between them.
        Screen screen = defenders(new BeaconProtectionSnapshot(BEACON, true, true, true, false, 32, 0L, 3, 0L, List.of(), BeaconSiegeOverview.inactive(), roster));
        // click presses the first button with this label, which belongs to row 501. That is why
        // the request carries "501", the entity id as a string.
        assertTrue(click(screen, "beacon_ui.braritec_rpg.defenders.cycle_order"));
        assertEquals(new BeaconProtectionRequestPayload(BEACON, BeaconProtectionAction.CYCLE_DEFENDER_ORDER, "501"), sent(BeaconProtectionRequestPayload.class).getLast());
        assertTrue(click(screen, "beacon_ui.braritec_rpg.defenders.remove_post"));
        assertEquals(new BeaconProtectionRequestPayload(BEACON, BeaconProtectionAction.REMOVE_DEFENDER_POST, "501"), sent(BeaconProtectionRequestPayload.class).getLast());
        // At least three remove buttons must exist, more than the two defenders.
        List<AbstractWidget> removals = buttons(screen, "beacon_ui.braritec_rpg.defenders.remove_post");
        // The golem's row, which has no post, shows the remove button but disables it.
        assertTrue(removals.get(1).visible && !removals.get(1).active);
        // The third slot has no defender behind it and stays hidden.
        assertFalse(removals.get(2).visible);
    }

    @Test
    void nonOwnerGetsNoControls() {
        // Non-owner with an empty roster.
        Screen screen = defenders(new BeaconProtectionSnapshot(BEACON, true, false, true, false, 32, 0L, 3, 0L, List.of(), BeaconSiegeOverview.inactive(), TerritorialDefenderRoster.empty()));
        // Cycle buttons may exist, but none may be visible.
        assertTrue(buttons(screen, "beacon_ui.braritec_rpg.defenders.cycle_order").stream().noneMatch(widget -> widget.visible));
        // The supplier builds the failure message only when the assertion fails.
        assertTrue(texts(screen).contains("beacon_ui.braritec_rpg.defenders.owner_only"), () -> texts(screen).toString());
    }
}
