/*
 * Checks the action-bar decoration ContextNoticeMixin applies to overlay messages (ContextNotices.decorate):
 * text is wrapped in the context notice, already wrapped lines pass unchanged, and a blank line clears it.
 */
package dev.braritec.rpg.industry;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.permissions.ContextNotices;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ContextNoticeJobTest {

    @Test
    void overlayTextWrappedOnceAndClearedByBlank() {
        var player = TestServer.host().player();
        try {
            Component wrapped = ContextNotices.decorate(player, Component.literal("Aviso de prueba 2400"));
            assertTrue(ContextNotices.marked(wrapped));
            assertTrue(wrapped.getString().contains("Aviso de prueba 2400"), wrapped.getString());
            assertSame(wrapped, ContextNotices.decorate(player, wrapped));
            assertTrue(ContextNotices.decorate(player, Component.literal(" ")).getString().isEmpty());
        } finally {
            TestServer.run("tick 20");
        }
    }
}
