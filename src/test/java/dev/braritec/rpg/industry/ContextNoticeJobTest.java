/*
 * Checks the action-bar decoration ContextNoticeMixin wraps around ServerPlayer.sendSystemMessage with
 * the overlay flag: a text line reaches the action bar as the context notice holding it, and a blank
 * line clears the action bar instead of showing the blank.
 */
package dev.braritec.rpg.industry;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.permissions.ContextNotices;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class ContextNoticeJobTest {

    @Test
    void overlayTextWrappedAndClearedByBlank() {
        var player = TestServer.host().player();
        try {
            TestServer.run("tick 0");
            player.sendSystemMessage(Component.literal("Aviso de prueba 2400"), true);
            // The host prints the notice line by line, so the envelope is read from the packet sent.
            Component shown = player.connection.getConnection().takeSentPackets().stream()
                    .filter(p -> p instanceof ClientboundSystemChatPacket chat && chat.overlay())
                    .map(p -> ((ClientboundSystemChatPacket) p).content()).reduce((a, b) -> b).orElseThrow();
            assertTrue(ContextNotices.marked(shown) && shown.getString().endsWith("\nAviso de prueba 2400"), shown.getString());
            player.sendSystemMessage(Component.literal(" "), true);
            String cleared = TestServer.run("tick 0");
            assertTrue(cleared.contains("actionbar: \n"), cleared);
        } finally {
            TestServer.run("tick 20");
        }
    }
}
