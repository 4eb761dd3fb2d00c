/*
 * Checks the clan table on the client: the open packet shows the table screen, create sends the
 * trimmed clan name only once it has three characters, dissolve needs a confirming second press,
 * and a response packet switches the open screen to the member view.
 */
package dev.braritec.rpg.client.team;

import static dev.braritec.rpg.client.BraritecRpgClientTest.click;
import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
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
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

class ClanTableClientTest {
    /**
     * Fixed table position. The request assertions compare tablePos against it, which shows the
     * screen sends back the position it got from the snapshot.
     */
    private static final BlockPos TABLE = new BlockPos(-12, 70, 4);

    /**
     * Builds the snapshot a test opens with. A member gets the clan name "Lobos" and the single
     * member "Cliente", while a non-member gets an empty name and no members. Owner is passed
     * through, both boolean flags after the colour are false, and both other lists are empty.
     */
    private static ClanTableSnapshot snapshot(boolean member, boolean owner) {
        List<String> members = member ? List.of("Cliente") : List.of();
        return new ClanTableSnapshot(TABLE, member, owner, member ? "Lobos" : "", "white", false, false, members, List.of(), List.of(), "clan_table.braritec_rpg.ready");
    }

    /**
     * Receiving the open payload must leave a ClanTableScreen as the client's screen.
     * assertInstanceOf both checks this and returns the cast screen, so each test works on the
     * screen the packet opened.
     */
    private static Screen openTable(boolean member, boolean owner) {
        receive(new OpenClanTablePayload(snapshot(member, owner)));
        return assertInstanceOf(ClanTableScreen.class, client().gui.screen());
    }

    /**
     * Most recent request recorded by the client helpers. getLast throws NoSuchElementException
     * when nothing has been sent, so a missing request fails the test instead of passing silently.
     */
    private static ClanTableRequestPayload lastRequest() {
        return sent(ClanTableRequestPayload.class).getLast();
    }

    @Test
    void createSendsTheTrimmedNameOnlyWhenLongEnough() {
        Screen screen = openTable(false, false);
        // The name field is the first EditBox among the screen's children. The test fails here if
        // the screen has none.
        EditBox name = (EditBox) screen.children().stream().filter(EditBox.class::isInstance).findFirst().orElseThrow();
        // " Lo " trims to "Lo", which is two characters and one short of three, so create must
        // stay inactive.
        name.setValue(" Lo ");
        assertFalse(widget(screen, "clan_table.braritec_rpg.create").active);
        // "  Lobos " trims to the five-character "Lobos". The request below carries this trimmed
        // value, not the padded one.
        name.setValue("  Lobos ");
        assertTrue(click(screen, "clan_table.braritec_rpg.create"));
        assertEquals(ClanTableAction.CREATE, lastRequest().action());
        assertEquals("Lobos", lastRequest().value());
        assertEquals(TABLE, lastRequest().tablePos());
    }

    @Test
    void dissolveNeedsAConfirmingSecondPress() {
        // Member and owner, so the dissolve control is offered.
        Screen screen = openTable(true, true);
        // Count taken before the first press, so the next assertion can show that the press sent
        // nothing.
        int before = sent(ClanTableRequestPayload.class).size();
        assertTrue(click(screen, "clan_table.braritec_rpg.dissolve"));
        // The first press only arms the action. The same count means no DISSOLVE went out, and the
        // button now answers to the .confirm label.
        assertEquals(before, sent(ClanTableRequestPayload.class).size());
        assertTrue(click(screen, "clan_table.braritec_rpg.dissolve.confirm"));
        assertEquals(ClanTableAction.DISSOLVE, lastRequest().action());
    }

    @Test
    void responseSwitchesTheOpenTableToTheMemberView() {
        // A non-member view, where invite is present but hidden.
        Screen screen = openTable(false, false);
        assertFalse(widget(screen, "clan_table.braritec_rpg.invite").visible);
        // The response is applied to the screen already open. The test keeps its old reference, so
        // the same screen object must switch to the member view.
        receive(new ClanTableResponsePayload(snapshot(true, false)));
        assertTrue(widget(screen, "clan_table.braritec_rpg.invite").visible);
        // The member view's leave button sends LEAVE for this table.
        assertTrue(click(screen, "clan_table.braritec_rpg.leave"));
        assertEquals(ClanTableAction.LEAVE, lastRequest().action());
    }
}
