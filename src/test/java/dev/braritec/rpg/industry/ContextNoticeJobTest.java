/*
 * Checks the action-bar decoration ContextNoticeMixin wraps around ServerPlayer.sendSystemMessage with
 * the overlay flag: a text line reaches the action bar as the context notice holding it, and a blank
 * line clears the action bar instead of showing the blank.
 */
package dev.braritec.rpg.industry;

import dev.braritec.rpg.TestServer;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class ContextNoticeJobTest {

    @Test
    void overlayTextWrappedAndClearedByBlank() {
        var player = TestServer.host().player();
        try {
            player.sendSystemMessage(Component.literal("Aviso de prueba 2400"), true);
            String shown = TestServer.run("tick 0");
            assertTrue(shown.contains("Aviso de prueba 2400") && !shown.contains("actionbar: Aviso de prueba 2400\n"), shown);
            player.sendSystemMessage(Component.literal(" "), true);
            String cleared = TestServer.run("tick 0");
            assertTrue(cleared.contains("actionbar: \n"), cleared);
        } finally {
            TestServer.run("tick 20");
        }
    }
}
