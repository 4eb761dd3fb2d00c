/*
 * Shows the lobby guides the server sends as LobbyGuides.View. The receiver in StorageChestClient
 * passes the guide together with the network connection it arrived on; the guide is opened only
 * while that connection is still the client's current one, so a guide from a server the player
 * already left never pops up over the next one. The topic opens in the help reader's library, over
 * whatever screen is showing, exactly as the in-game help buttons open their topics; the reader
 * then asks the server for the topic's live document when the player expands it.
 */
package dev.braritec.rpg.client.help;

import dev.braritec.rpg.official.LobbyGuides;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;

public final class LobbyGuideClient {
    private LobbyGuideClient() {
    }

    /**
     * Runs on the client thread. Drops the guide when there is no world or the connection changed.
     */
    public static void acceptForConnection(LobbyGuides.View view, Connection connection) {
        Minecraft minecraft = Minecraft.getInstance();
        if (view == null || connection == null || minecraft.player == null) {
            return;
        }
        var current = minecraft.getConnection();
        if (current == null || current.getConnection() != connection) {
            return;
        }
        HelpReaderScreen.openTopic(minecraft.gui.screen(), view.topic());
    }
}
