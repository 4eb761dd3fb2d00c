/*
 * Wires the catalogue panel to the network: requests leave through a sender installed on the
 * panel, and server responses are handed to the panel on the client thread.
 */
package dev.braritec.rpg.client.recipecatalog;

import dev.braritec.rpg.recipecatalog.CatalogProtocol;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.multiplayer.ClientPacketListener;

public final class FabricCatalogClient {
    private FabricCatalogClient() {
    }

    public static void initialize() {
        CatalogPanel.sender(request -> {
            // Reports false without sending when the server does not accept the request packet
            // type.
            if (!ClientPlayNetworking.canSend(CatalogProtocol.Request.TYPE)) {
                return false;
            }
            ClientPlayNetworking.send(request);
            return true;
        });
        ClientPlayNetworking.registerGlobalReceiver(
                CatalogProtocol.Response.TYPE,
                (response, context) -> {
                    // Captured on the network thread so the queued task can compare it with the
                    // connection that is current when the task runs.
                    ClientPacketListener connection = context.player().connection;
                    // Drop responses that arrive after the connection they were meant for has changed.
                    context.client().execute(() -> {
                        if (context.client().getConnection() == connection) {
                            CatalogPanel.receive(response);
                        }
                    });
                });
    }
}
