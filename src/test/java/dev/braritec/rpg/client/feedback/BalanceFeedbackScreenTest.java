/*
 * Checks the balance questionnaire: an experienced player's pause menu offers feedback, bug and
 * balance buttons; the questionnaire's choices (topic, a rating, the exploit flag) travel with the
 * submission sent from the message screen it continues to.
 */
package dev.braritec.rpg.client.feedback;

import standin.host.Printed;
import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static dev.braritec.rpg.client.BraritecRpgClientTest.click;
import static dev.braritec.rpg.client.BraritecRpgClientTest.receive;
import static dev.braritec.rpg.client.BraritecRpgClientTest.sent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.feedback.BalanceFeedbackAnswers;
import dev.braritec.rpg.feedback.BalanceFeedbackTopic;
import dev.braritec.rpg.feedback.FeedbackEligibilityAttachments;
import dev.braritec.rpg.feedback.FeedbackEligibilityData;
import dev.braritec.rpg.feedback.PlayerSubmissionKind;
import dev.braritec.rpg.feedback.PlayerSubmissionPayload;
import dev.braritec.rpg.feedback.PlayerSubmissionResponsePayload;
import dev.braritec.rpg.feedback.PlayerSubmissionResult;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.Screen;
import org.junit.jupiter.api.Test;

class BalanceFeedbackScreenTest {
    /**
     * Returns the text of the first widget whose label starts with the prefix and throws if there
     * is none. Calling it without using the result therefore asserts that the button exists.
     */
    private static String label(Screen screen, String prefix) {
        return screen.children().stream().filter(AbstractWidget.class::isInstance).map(w -> Printed.text(((AbstractWidget) w).getMessage()))
                .filter(text -> text.startsWith(prefix)).findFirst().orElseThrow();
    }

    @Test
    void experiencedPlayerSendsTheBalanceAnswersWithTheMessage() {
        Minecraft mc = client();
        FeedbackEligibilityData saved = FeedbackEligibilityAttachments.get(mc.player);
        // The replacement eligibility data makes the pause menu offer the balance button. The
        // saved data is put back in finally.
        mc.player.setAttached(FeedbackEligibilityAttachments.DATA, new FeedbackEligibilityData(FeedbackEligibilityData.CURRENT_SCHEMA_VERSION, Long.MAX_VALUE / 2));
        try {
            mc.gui.setPauseScreen(true, false);
            Screen pause = mc.gui.screen();
            label(pause, "feedback_ui.braritec_rpg.open.feedback");
            assertTrue(click(pause, "feedback_ui.braritec_rpg.open.balance"));
            Screen balance = assertInstanceOf(BalanceFeedbackScreen.class, mc.gui.screen());
            // Topic and difficulty labels end in their current value in brackets, so they are
            // matched by prefix. The expected answers show the result of one click on each: the
            // topic's second enum value and a difficulty of 4, while the ratings not clicked stay
            // at 3.
            assertTrue(click(balance, label(balance, "feedback_ui.braritec_rpg.balance.topic[")));
            assertTrue(click(balance, label(balance, "feedback_ui.braritec_rpg.balance.difficulty[")));
            // The exploit button is clicked while it reads no, which makes the submitted exploit
            // flag true.
            assertTrue(click(balance, "feedback_ui.braritec_rpg.balance.exploit[gui.no]"));
            assertTrue(click(balance, "feedback_ui.braritec_rpg.continue"));
            Screen message = assertInstanceOf(PlayerSubmissionScreen.class, mc.gui.screen());
            ((MultiLineEditBox) message.children().stream().filter(MultiLineEditBox.class::isInstance).findFirst().orElseThrow()).setValue("Las cuevas profundas dan demasiado oro");
            // The message is typed, then the screen ticks once so it takes in the new text before
            // submit is clicked.
            message.tick();
            assertTrue(click(message, "feedback_ui.braritec_rpg.submit"));
            PlayerSubmissionPayload submission = sent(PlayerSubmissionPayload.class).getLast();
            assertEquals(PlayerSubmissionKind.BALANCE, submission.kind());
            // The balance answers chosen on the questionnaire must arrive unchanged with the
            // submission sent from the message screen.
            assertEquals(new BalanceFeedbackAnswers(BalanceFeedbackTopic.values()[1], 4, 3, 3, 3, true), submission.balance());
        } finally {
            // A response is fed back so the sent submission gets an answer before the screen is
            // closed.
            receive(new PlayerSubmissionResponsePayload(PlayerSubmissionResult.RATE_LIMITED));
            mc.player.setAttached(FeedbackEligibilityAttachments.DATA, saved);
            mc.setScreenAndShow(null);
        }
    }
}
