/*
 * Checks the character creator driven by the server's private account view: the view opens the
 * creator, confirm sends the final draft first and then one confirm with the revision once the
 * server acknowledges it, a "saved" view closes the creator without a cancel, closing otherwise
 * sends a cancel, and views from a replaced session are refused.
 */
package dev.braritec.rpg.client.account;

import static dev.braritec.rpg.client.BraritecRpgClientTest.click;
import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static dev.braritec.rpg.client.BraritecRpgClientTest.receive;
import static dev.braritec.rpg.client.BraritecRpgClientTest.sent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.account.AccountPayloads;
import dev.braritec.rpg.account.Appearance;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.gui.screens.Screen;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AccountClientTest {
    /**
     * Builds a private view JSON with the given session, ack (the nonce being acknowledged) and
     * message, revision 7, and DEFAULT used for both appearance and draft.
     */
    private static AccountPayloads.PrivateView view(String session, String ack, String message) {
        String a = Appearance.DEFAULT.json();
        return new AccountPayloads.PrivateView("{\"session\":\"" + session + "\",\"ack\":\"" + ack + "\",\"revision\":7,\"expires\":0,\"first\":true,"
                + "\"mirror\":false,\"wardrobe\":false,\"render\":true,\"appearance\":" + a + ",\"draft\":" + a + ",\"presets\":[],\"cost\":0,\"lapis\":0,"
                + "\"message\":\"" + message + "\",\"link\":\"EXEMPT\",\"strict\":false,\"accountName\":\"Cliente\",\"invite\":\"\",\"rights\":[],"
                + "\"origin\":{\"enabled\":false,\"selected\":\"\",\"stage\":-1,\"harvestGoal\":4,\"travelMetres\":200,\"recovery\":false}}");
    }

    /**
     * Every AccountPayloads.Request the client has sent so far, in sending order.
     */
    private static List<AccountPayloads.Request> requests() {
        return sent(AccountPayloads.Request.class);
    }

    private static void ticks(Screen screen, int count) {
        for (int i = 0; i < count; i++) screen.tick();
    }

    /**
     * Closes the screen and clears the account state after each test, so a session from one test
     * cannot reach the next.
     */
    @AfterEach
    void close() {
        client().setScreenAndShow(null);
        AccountClient.clear();
    }

    @Test
    void confirmSendsTheDraftThenOneConfirmAndSavedCloses() {
        client().setScreenAndShow(null);
        String session = UUID.randomUUID().toString();
        // An empty ack and an empty message open the creator for this session.
        receive(view(session, "", ""));
        CharacterScreen screen = assertInstanceOf(CharacterScreen.class, client().gui.screen());
        ticks(screen, 5);
        int before = requests().size();
        assertTrue(click(screen, "account.braritec_rpg.confirm"));
        ticks(screen, 10);
        // The click and the ticks after it send exactly one request, which must be the draft.
        assertEquals(before + 1, requests().size());
        AccountPayloads.Request draft = requests().getLast();
        assertEquals("draft", draft.action());
        assertEquals(session, draft.session().toString());
        // Echoing the draft's nonce as ack, with message preview, acknowledges it; only then does
        // the client send the confirm.
        receive(view(session, draft.nonce().toString(), "preview"));
        ticks(screen, 10);
        AccountPayloads.Request confirm = requests().getLast();
        assertEquals("confirm", confirm.action());
        // The confirm carries the revision from the view, 7 here.
        assertTrue(confirm.json().contains("\"revision\":7"), confirm.json());
        // A saved view acknowledging the confirm's nonce closes the creator.
        receive(view(session, confirm.nonce().toString(), "saved"));
        assertNull(client().gui.screen());
        // The last request is still the confirm, so closing on saved sent no cancel.
        assertSame(confirm, requests().getLast());
    }

    @Test
    void closingCancelsAndAReplacedSessionIsRefused() {
        client().setScreenAndShow(null);
        String first = UUID.randomUUID().toString();
        String second = UUID.randomUUID().toString();
        receive(view(first, "", ""));
        // A second session's view replaces the first, so the first is now stale.
        receive(view(second, "", ""));
        CharacterScreen screen = assertInstanceOf(CharacterScreen.class, client().gui.screen());
        // A saved view for the replaced session is ignored, and the creator stays open.
        receive(view(first, "", "saved"));
        assertSame(screen, client().gui.screen());
        // Closing by hand sends a cancel, and it goes to the current second session, not the
        // replaced one.
        screen.onClose();
        assertEquals("cancel", requests().getLast().action());
        assertEquals(second, requests().getLast().session().toString());
    }
}
