/*
 * Registers the account payloads with Fabric networking once: one serverbound request and two
 * clientbound views. Incoming requests are queued on the server and passed to
 * AccountRuntime.request. AccountRuntime also receives one sender for each view type.
 */
package dev.braritec.rpg.account;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;

public final class FabricAccount {
    private FabricAccount() {}
    private static boolean initialized;
    public static void initialize() {
        // The static flag makes repeated calls return early, so registration runs only once.
        if (initialized) return; initialized = true;
        PayloadTypeRegistry.serverboundPlay().register(AccountPayloads.Request.TYPE, AccountPayloads.Request.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(AccountPayloads.PrivateView.TYPE, AccountPayloads.PrivateView.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(AccountPayloads.PublicView.TYPE, AccountPayloads.PublicView.CODEC);
        // The request is not handled inside the receiver callback. server.execute queues it as a
        // server task, which then calls AccountRuntime.request with the sending player.
        ServerPlayNetworking.registerGlobalReceiver(AccountPayloads.Request.TYPE, (payload, context) -> context.server().execute(() -> AccountRuntime.request(context.player(), payload)));
        // Each sender first checks canSend, so a client that has not registered that payload type
        // receives nothing.
        AccountRuntime.transport((player, payload) -> { if (ServerPlayNetworking.canSend(player, AccountPayloads.PrivateView.TYPE)) ServerPlayNetworking.send(player, payload); },
                (player, payload) -> { if (ServerPlayNetworking.canSend(player, AccountPayloads.PublicView.TYPE)) ServerPlayNetworking.send(player, payload); });
    }
}
