/*
 * Checks player feedback on the client: the pause menu gains the bug-report button for a new
 * player, submit needs a message of eight characters and sends one submission at a time, and the
 * server's response frees the screen for another try after a rejection.
 */
package dev.braritec.rpg.client.feedback;

import static dev.braritec.rpg.client.BraritecRpgClientTest.click;
import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static dev.braritec.rpg.client.BraritecRpgClientTest.receive;
import static dev.braritec.rpg.client.BraritecRpgClientTest.sent;
import static dev.braritec.rpg.client.BraritecRpgClientTest.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.feedback.PlayerSubmissionKind;
import dev.braritec.rpg.feedback.PlayerSubmissionPayload;
import dev.braritec.rpg.feedback.PlayerSubmissionResponsePayload;
import dev.braritec.rpg.feedback.PlayerSubmissionResult;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.Screen;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Both tests share one client, so the count of sent payloads is read against a baseline taken
 * inside the test rather than assumed to start at zero.
 */
class PlayerFeedbackClientTest {
    @BeforeAll
    static void start() {
        // The returned client is discarded; the call only makes sure the shared client exists
        // before the first test runs.
        client();
    }

    @Test
    void pauseMenuOffersTheBugReportToANewPlayer() {
        Minecraft mc = client();
        // The pause screen is shown directly rather than through a key press, then read back as
        // the current screen so its buttons can be pressed.
        mc.gui.setPauseScreen(true, false);
        Screen pause = mc.gui.screen();
        // Only if the press succeeds is the new current screen checked, and it must be the
        // submission screen rather than the pause menu.
        assertTrue(click(pause, "feedback_ui.braritec_rpg.open.bug"));
        assertInstanceOf(PlayerSubmissionScreen.class, mc.gui.screen());
    }

    @Test
    void submitSendsOneValidMessageAtATimeAndARejectionAllowsRetry() {
        // The screen has no parent and uses the FEEDBACK kind; the kind is checked again later in
        // the payload that is actually sent.
        Screen screen = new PlayerSubmissionScreen(null, PlayerSubmissionKind.FEEDBACK);
        client().setScreenAndShow(screen);
        // The message box is the first MultiLineEditBox among the screen's children, and
        // orElseThrow fails the test if the screen has none.
        MultiLineEditBox message = (MultiLineEditBox) screen.children().stream().filter(MultiLineEditBox.class::isInstance).findFirst().orElseThrow();
        message.setValue("corto");
        // "corto" has five characters, below the eight-character minimum. tick() runs before each
        // check so the screen can refresh the submit button from the new text.
        screen.tick();
        assertFalse(widget(screen, "feedback_ui.braritec_rpg.submit").active);
        message.setValue("El puente del norte no carga bien");
        screen.tick();
        // The baseline lets the final check prove that the whole exchange sent exactly one
        // payload.
        int before = sent(PlayerSubmissionPayload.class).size();
        assertTrue(click(screen, "feedback_ui.braritec_rpg.submit"));
        assertEquals(PlayerSubmissionKind.FEEDBACK, sent(PlayerSubmissionPayload.class).getLast().kind());
        // Right after the click the button carries the sending label and is inactive, so a second
        // press cannot send again while the first submission is pending.
        assertFalse(widget(screen, "feedback_ui.braritec_rpg.sending").active);
        // A RATE_LIMITED reply counts as a rejection and must make submit usable again.
        receive(new PlayerSubmissionResponsePayload(PlayerSubmissionResult.RATE_LIMITED));
        assertTrue(widget(screen, "feedback_ui.braritec_rpg.submit").active);
        // Submit was re-enabled, but nothing was resent on its own: the count is still the
        // baseline plus one.
        assertEquals(before + 1, sent(PlayerSubmissionPayload.class).size());
    }
}
