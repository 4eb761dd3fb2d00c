/*
 * Checks the cross-loader server data mirror: stats and energy maximum from the server are kept
 * for the connection they arrived on, are not read on another connection, and are dropped when
 * that connection disconnects.
 */
package dev.braritec.rpg.client.network;

import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static dev.braritec.rpg.client.BraritecRpgClientTest.receive;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.braritec.rpg.network.CrossLoaderDetailPayload;
import dev.braritec.rpg.network.CrossLoaderStatsPayload;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import org.junit.jupiter.api.Test;

class CrossLoaderClientStateTest {
    @Test
    void serverDataHoldsForItsConnectionUntilItDisconnects() {
        Minecraft mc = client();
        // The original connection is kept and put back in finally; the state is received on a
        // fresh session.
        ClientPacketListener original = mc.getConnection();
        ClientPacketListener session = new ClientPacketListener(mc);
        mc.setConnection(session);
        try {
            // Sample values; only that the same stats come back is checked.
            CrossLoaderStatsPayload stats = new CrossLoaderStatsPayload(2.5, 4, 0.1, 0.05, 1, 0.2, 3);
            receive(stats);
            // The detail payload raises the energy maximum to 150 for this session.
            receive(new CrossLoaderDetailPayload(150, false, 0L));
            assertEquals(stats.stats(), CrossLoaderClientState.currentStats());
            // The argument is the fallback: while the session is current, its 150 is returned
            // instead of the 100 passed.
            assertEquals(150, CrossLoaderClientState.maximumEnergy(100));
            // On another connection, the session's data is not read: stats are null and the
            // fallback 100 is returned.
            mc.setConnection(original);
            assertNull(CrossLoaderClientState.currentStats());
            assertEquals(100, CrossLoaderClientState.maximumEnergy(100));
            mc.setConnection(session);
            // Firing the disconnect event for the session drops its data even though the session
            // is current again.
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(session, mc);
            assertNull(CrossLoaderClientState.currentStats());
            // The fallback 120, not the server's 150, proves the maximum was dropped.
            assertEquals(120, CrossLoaderClientState.maximumEnergy(120));
        } finally {
            mc.setConnection(original);
        }
    }
}
