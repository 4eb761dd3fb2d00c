/*
 * Wires up the client side of storage chests and several related features at startup. It registers
 * a per-tick hook for creation help and receivers for lobby guides, map policy and creation
 * replies. It hands ClientPlayNetworking::send to the clients that send payloads. It also
 * registers screens and block entity renderers for the workshop machine and for every storage
 * chest size.
 */
package dev.braritec.rpg.client.storage;

import dev.braritec.rpg.building.community.CreationPayload;
import dev.braritec.rpg.client.help.CreationClient;
import dev.braritec.rpg.client.help.LobbyGuideClient;
import dev.braritec.rpg.client.maps.ForestMapPolicy;
import dev.braritec.rpg.client.ui.FreightClient;
import dev.braritec.rpg.client.ui.FunctionScreens;
import dev.braritec.rpg.client.ui.MillClient;
import dev.braritec.rpg.client.ui.ScrollClient;
import dev.braritec.rpg.industry.maps.MapPolicyView;
import dev.braritec.rpg.storage.StorageChestBlockEntity;
import dev.braritec.rpg.storage.StorageChestMenu;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;

public final class StorageChestClient {
    private StorageChestClient() {
    }

    public static void initialize() {
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK
                .register(client -> CreationClient.tick());
        ClientPlayNetworking.registerGlobalReceiver(
                dev.braritec.rpg.official.LobbyGuides.View.TYPE,
                (payload, context) -> {
                    // The connection is read on the receiving thread and carried into the
                    // client-thread task, where it is passed along so the guide is bound to the
                    // connection it arrived on.
                    var source = context.client().getConnection();
                    context.client().execute(() -> {
                        if (source != null) {
                            LobbyGuideClient.acceptForConnection(payload, source.getConnection());
                        }
                    });
                });
        ClientPlayNetworking.registerGlobalReceiver(MapPolicyView.TYPE,
                (payload, context) -> {
                    var source = context.client().getConnection();
                    context.client().execute(() -> {
                        // Drops the payload if the client lost or switched its connection between
                        // receipt and the task running on the client thread.
                        if (source != null && source == context.client().getConnection()) {
                            ForestMapPolicy.accept(payload);
                        }
                    });
                });
        // Each of these clients is given the send function rather than calling the networking API
        // itself.
        CreationClient.transport(ClientPlayNetworking::send);
        CreationClient.upload(ClientPlayNetworking::send);
        ClientPlayNetworking.registerGlobalReceiver(CreationPayload.Reply.TYPE,
                (payload, context) -> {
                    var source = context.client().getConnection();
                    context.client().execute(() -> {
                        if (source != null && source == context.client().getConnection()) {
                            CreationClient.accept(payload);
                        }
                    });
                });
        MillClient.transport(ClientPlayNetworking::send);
        FreightClient.transport(ClientPlayNetworking::send);
        ScrollClient.transport(ClientPlayNetworking::send);
        FunctionScreens.register();
        MenuScreens.register(
                dev.braritec.rpg.redstone.WorkshopMachineMenu.type(),
                WorkshopMachineScreen::new);
        BlockEntityRenderers.register(
                dev.braritec.rpg.redstone.WorkshopMachineBlockEntity.type(),
                WorkshopMachineRenderer::new);
        // Each row count has its own menu type, so every size from 4 to 22 rows (36 to 198 slots)
        // gets the same screen factory.
        for (int rows = 4; rows <= 22; rows++) {
            MenuScreens.register(StorageChestMenu.type(rows), StorageChestScreen::new);
        }
        BlockEntityRenderers.register(StorageChestBlockEntity.type(), StorageChestRenderer::new);
    }
}
