/*
 * Decides during the configuration phase how each client's registries are synchronised, and runs a
 * send-and-acknowledge exchange for clients that accept the named registry map. CONFIGURE computes
 * the route; only NAMED_MAP clients get a configuration task, whose start sends the compressed
 * registry manifest and records the handler in PENDING. The acknowledgment receiver removes the
 * handler from PENDING and either completes the task, letting configuration continue, or
 * disconnects. DISCONNECT clears the handler from PENDING.
 */
package dev.braritec.rpg.network;

import dev.braritec.rpg.resourcepack.BedrockPackAdmission;
import dev.braritec.rpg.resourcepack.PackQualityRequest;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationNetworking;
import net.fabricmc.fabric.impl.registry.sync.packet.RegistrySyncPayload;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ConfigurationTask;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

final class RegistryConfigurationBridge {
    private static final ConfigurationTask.Type TASK =
            new ConfigurationTask.Type("braritec_rpg:registry_map_v1");
    /**
     * Handlers awaiting an acknowledgment; weak keys let a dropped handler be collected, and the
     * synchronized wrapper guards access from the separate callbacks.
     */
    private static final Set<ServerConfigurationPacketListenerImpl> PENDING =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    private RegistryConfigurationBridge() {}

    static void initialize() {
        PayloadTypeRegistry.clientboundConfiguration().register(
                CrossLoaderRegistryPayload.TYPE, CrossLoaderRegistryPayload.CODEC);
        PayloadTypeRegistry.serverboundConfiguration().register(
                CrossLoaderRegistryAckPayload.TYPE, CrossLoaderRegistryAckPayload.CODEC);

        ServerConfigurationNetworking.registerGlobalReceiver(CrossLoaderRegistryAckPayload.TYPE, (payload, context) ->
                context.server().execute(() -> {
                    ServerConfigurationPacketListenerImpl handler = context.packetListener();
                    // An acknowledgment from a handler that was never sent the map, or a second
                    // acknowledgment after the first removed it, ends the connection.
                    if (!PENDING.remove(handler)) {
                        handler.disconnect(Component.literal("Unexpected registry acknowledgment"));
                        return;
                    }
                    // The client reported it cannot use the map, and its detail text is added to
                    // the disconnect message.
                    if (!payload.accepted()) {
                        handler.disconnect(Component.literal("Cliente incompatible: " + payload.detail()));
                        return;
                    }
                    System.out.println("REGISTRY_WIRE_SERVER_ACK " + handler.getOwner().name()
                            + " " + payload.detail());
                    // Finishing the task lets configuration move on; without it the connection
                    // stays waiting on this task.
                    handler.completeTask(TASK);
                }));

        ServerConfigurationConnectionEvents.CONFIGURE.register((handler, server) -> {
            boolean namedMap = ServerConfigurationNetworking.canSend(
                    handler, CrossLoaderRegistryPayload.TYPE);
            boolean fabricSync = ServerConfigurationNetworking.canSend(
                    handler, RegistrySyncPayload.ID);
            boolean forestProtocol = ServerConfigurationNetworking.canSend(
                    handler, PackQualityRequest.TYPE);
            // The bedrock lookup only runs when the client supports neither the named map nor
            // Fabric registry sync.
            boolean bedrock = !namedMap && !fabricSync
                    && BedrockPackAdmission.route(handler.getOwner().id()) ==
                            BedrockPackAdmission.Route.VERIFIED_BEDROCK;
            RegistryClientAdmission.Route route = RegistryClientAdmission.route(
                    namedMap, fabricSync, forestProtocol, bedrock);
            // The handler is disconnected, and the check below then returns because REJECT is not
            // NAMED_MAP.
            if (route == RegistryClientAdmission.Route.REJECT) {
                handler.disconnect(Component.literal(
                        "Actualiza Forest: el cliente no puede sincronizar los registros del servidor."));
            }
            // FABRIC_SYNC and VERIFIED_BEDROCK clients continue without any task from this bridge.
            if (route != RegistryClientAdmission.Route.NAMED_MAP) return;
            handler.addTask(new ConfigurationTask() {
                @Override public ConfigurationTask.Type type() { return TASK; }

                @Override public void start(Consumer<Packet<?>> sender) {
                    byte[] bytes = CrossLoaderRegistryManifest.capture().compressed();
                    // The handler is recorded before the packet goes out, so an acknowledgment
                    // cannot arrive while the handler is still missing from PENDING.
                    PENDING.add(handler);
                    sender.accept(ServerConfigurationNetworking.createClientboundPacket(
                            new CrossLoaderRegistryPayload(bytes)));
                    System.out.println("REGISTRY_WIRE_SERVER_SENT bytes=" + bytes.length);
                }
            });
        });

        // Removes the handler so a connection that closes mid-exchange leaves nothing behind.
        ServerConfigurationConnectionEvents.DISCONNECT.register(
                (handler, server) -> PENDING.remove(handler));
    }
}
