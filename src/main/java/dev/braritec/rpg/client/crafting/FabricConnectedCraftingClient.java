/*
 * Registers the client receiver for crafting snapshots. Each payload is queued onto the client's
 * main thread with execute and then passed to ConnectedCraftingClient.receive, which reads the
 * player and the open menu.
 */
package dev.braritec.rpg.client.crafting;

import dev.braritec.rpg.crafting.CraftingProtocol;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

public final class FabricConnectedCraftingClient {
    private FabricConnectedCraftingClient() {
    }

    public static void initialize() {
        ClientPlayNetworking.registerGlobalReceiver(CraftingProtocol.Snapshot.TYPE,
            (payload, context) -> context.client().execute(() ->
                ConnectedCraftingClient.receive(payload)));
    }
}
