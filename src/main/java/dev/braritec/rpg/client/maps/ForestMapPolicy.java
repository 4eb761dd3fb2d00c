/*
 * Keeps the map policy the server last sent, stamped with the client packet listener that was
 * current when it arrived. Readers compare that stamp with the current listener, so after a
 * disconnect or reconnect the old values read as unrestricted and "absent" with no explicit reset.
 */
package dev.braritec.rpg.client.maps;

import dev.braritec.rpg.industry.maps.MapPolicyView;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;

/** Connection-scoped client copy of the map policy. */
public final class ForestMapPolicy {
    private static ClientPacketListener connection;
    private static boolean restricted;
    private static String state = "absent";

    public static void accept(MapPolicyView view) {
        var client = Minecraft.getInstance();
        connection = client.getConnection();
        restricted = view.enforce();
        state = view.state();
    }

    public static void acceptForConnection(MapPolicyView view, Connection source) {
        var client = Minecraft.getInstance();
        // Policy packets are accepted only if they came over the connection behind the current
        // listener, so a late packet from an earlier connection is dropped.
        if (client.getConnection() != null && client.getConnection().getConnection() == source) accept(view);
    }

    /**
     * True only while the stamped listener is still the live one; before any accept the stamp is
     * null, so this stays false.
     */
    public static boolean restricted() { return restricted && connection != null && connection == Minecraft.getInstance().getConnection(); }

    public static String state() { return connection == Minecraft.getInstance().getConnection() ? state : "absent"; }

    private ForestMapPolicy() {}
}
