/*
 * Checks the door code-lock prompt: the prompt packet opens the code screen, unlock sends the
 * attempt only for a four-digit code, a blocked prompt disables unlock and shows the minutes left,
 * and an authorized prompt closes the screen.
 */
package dev.braritec.rpg.client.territory;

import static dev.braritec.rpg.client.BraritecRpgClientTest.click;
import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static dev.braritec.rpg.client.BraritecRpgClientTest.receive;
import static dev.braritec.rpg.client.BraritecRpgClientTest.sent;
import static dev.braritec.rpg.client.BraritecRpgClientTest.texts;
import static dev.braritec.rpg.client.BraritecRpgClientTest.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.territory.DoorCodeLockAttemptPayload;
import dev.braritec.rpg.territory.DoorCodeLockPromptPayload;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

class DoorCodeLockClientTest {
    /**
     * Fixed door position. The attempt payload must carry it back.
     */
    private static final BlockPos DOOR = new BlockPos(40, 65, 40);

    /**
     * The prompt carries locked status, false (the closing prompt below passes true), 3, and
     * blockedUntil in epoch milliseconds. 0 means no block; the blocked test passes a future time.
     */
    private static Screen prompt(long blockedUntil) {
        receive(new DoorCodeLockPromptPayload(DOOR, "code_lock.braritec_rpg.status.locked", false, 3, blockedUntil));
        return assertInstanceOf(DoorCodeLockScreen.class, client().gui.screen());
    }

    /**
     * The code field is the first EditBox on the screen.
     */
    private static EditBox code(Screen screen) {
        return (EditBox) screen.children().stream().filter(EditBox.class::isInstance).findFirst().orElseThrow();
    }

    @Test
    void unlockSendsOnlyAFourDigitCode() {
        // Clears any previous screen, so the prompt opens a fresh code screen.
        client().setScreenAndShow(null);
        Screen screen = prompt(0L);
        // "12a4" has four characters, but one is a letter.
        code(screen).setValue("12a4");
        // The screen is ticked after each edit before the button is read, so the check sees the
        // state after a tick.
        screen.tick();
        assertFalse(widget(screen, "code_lock.braritec_rpg.screen.unlock").active);
        code(screen).setValue("1234");
        screen.tick();
        assertTrue(click(screen, "code_lock.braritec_rpg.screen.unlock"));
        // Record equality checks both the door position and the exact code sent.
        assertEquals(new DoorCodeLockAttemptPayload(DOOR, "1234"), sent(DoorCodeLockAttemptPayload.class).getLast());
    }

    @Test
    void blockedPromptDisablesUnlockAndAuthorizedPromptCloses() {
        client().setScreenAndShow(null);
        // Blocked for 150 000 ms more (two and a half minutes), and the blocked line below is
        // expected with the argument 3.
        Screen screen = prompt(System.currentTimeMillis() + 150_000L);
        code(screen).setValue("1234");
        screen.tick();
        // Even with a well-formed code, unlock stays inactive while blocked.
        assertFalse(widget(screen, "code_lock.braritec_rpg.screen.unlock").active);
        assertTrue(texts(screen).contains("code_lock.braritec_rpg.screen.blocked[3]"), () -> texts(screen).toString());
        // An authorized prompt for the same door must take the code screen down.
        receive(new DoorCodeLockPromptPayload(DOOR, "code_lock.braritec_rpg.status.open", true, 3, 0L));
        assertNotSame(screen, client().gui.screen());
    }
}
