/*
 * Checks the clan table settings: the owner's toggles request the opposite of the current value
 * and relabel only when a new snapshot arrives, a cancelable invitation sends its invitee's id,
 * and a plain member sees the settings with every control disabled.
 */
package dev.braritec.rpg.client.team;

import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static dev.braritec.rpg.client.BraritecRpgClientTest.click;
import static dev.braritec.rpg.client.BraritecRpgClientTest.receive;
import static dev.braritec.rpg.client.BraritecRpgClientTest.sent;
import static dev.braritec.rpg.client.BraritecRpgClientTest.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.team.ClanTableAction;
import dev.braritec.rpg.team.ClanTableRequestPayload;
import dev.braritec.rpg.team.ClanTableResponsePayload;
import dev.braritec.rpg.team.ClanTableSnapshot;
import dev.braritec.rpg.team.OpenClanTablePayload;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ClanTableSettingsScreenTest {
    /**
     * Fixed table position, echoed as tablePos in the toggle request.
     */
    private static final BlockPos TABLE = new BlockPos(2250, 70, 2250);
    /**
     * Name-based UUID, so the invitee id is the same on every run and can be compared with the
     * cancel request's value.
     */
    private static final UUID INVITEE = UUID.nameUUIDFromBytes("Ana".getBytes());

    /**
     * Invitations are encoded as "id|name|flag" strings. Ana has flag 1, and Beto has a random id
     * with flag 0, so only Ana's fixed id can match the cancel assertion. friendlyFire sets the
     * toggle's current value.
     */
    private static ClanTableSnapshot snapshot(boolean owner, boolean friendlyFire) {
        return new ClanTableSnapshot(TABLE, true, owner, "Robles", "white", friendlyFire, false, List.of("Cliente"),
                List.of(INVITEE + "|Ana|1", UUID.randomUUID() + "|Beto|0"), List.of(), "clan_table.braritec_rpg.ready");
    }

    /**
     * Opens the table with friendly fire off, then presses its settings button, which must replace
     * the table with the settings screen.
     */
    private static Screen settings(boolean owner) {
        receive(new OpenClanTablePayload(snapshot(owner, false)));
        assertTrue(click(client().gui.screen(), "clan_table.braritec_rpg.settings"));
        return assertInstanceOf(ClanTableSettingsScreen.class, client().gui.screen());
    }

    /**
     * Clears the screen after each test, so the next test's open packet starts from no screen.
     */
    @AfterEach
    void close() {
        client().setScreenAndShow(null);
    }

    @Test
    void ownerTogglesAndCancelsInvitations() {
        Screen screen = settings(true);
        // The toggle is labelled off, and the click must ask for "true", the opposite of the
        // current value.
        assertTrue(click(screen, "clan_table.braritec_rpg.friendly_fire[options.off]"));
        ClanTableRequestPayload toggle = sent(ClanTableRequestPayload.class).getLast();
        assertEquals(ClanTableAction.SET_FRIENDLY_FIRE, toggle.action());
        assertEquals("true", toggle.value());
        assertEquals(TABLE, toggle.tablePos());
        // Right after the click the label still reads off. widget fails the test when no widget
        // has the label, so this shows the label waits for the server.
        widget(screen, "clan_table.braritec_rpg.friendly_fire[options.off]");
        // A new snapshot with friendly fire on relabels the toggle on the same screen.
        receive(new ClanTableResponsePayload(snapshot(true, true)));
        widget(screen, "clan_table.braritec_rpg.friendly_fire[options.on]");
        assertTrue(click(screen, "clan_table.braritec_rpg.cancel"));
        // The cancel request's value is the invitee's id string, not the name.
        assertEquals(ClanTableAction.CANCEL_INVITATION, sent(ClanTableRequestPayload.class).getLast().action());
        assertEquals(INVITEE.toString(), sent(ClanTableRequestPayload.class).getLast().value());
    }

    @Test
    void plainMemberSeesDisabledControls() {
        // A plain member (owner false) still gets the toggles, but they must be inactive.
        Screen screen = settings(false);
        assertFalse(widget(screen, "clan_table.braritec_rpg.friendly_fire[options.off]").active);
        assertFalse(widget(screen, "clan_table.braritec_rpg.see_invisibles[options.off]").active);
    }
}
