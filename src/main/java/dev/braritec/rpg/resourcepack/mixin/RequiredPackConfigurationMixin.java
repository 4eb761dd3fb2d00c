/*
 * Server-side hook into the configuration listener that enforces the official pack. After vanilla
 * queues its optional tasks, it routes each player. Rejected Bedrock players are disconnected,
 * verified Bedrock players lose the vanilla pack task, and everyone else gets the required task in
 * place of the vanilla one. Pack responses are then diverted to that task's gate, and the client's
 * quality response reaches the task through the PackQualityListener method.
 */
package dev.braritec.rpg.resourcepack.mixin;

import dev.braritec.rpg.resourcepack.BedrockPackAdmission;
import dev.braritec.rpg.resourcepack.ExternalPackCatalog;
import dev.braritec.rpg.resourcepack.ExternalPackManifest;
import dev.braritec.rpg.resourcepack.PackQualityListener;
import dev.braritec.rpg.resourcepack.PackQualityResponse;
import dev.braritec.rpg.resourcepack.RequiredPackConfigurationTask;
import dev.braritec.rpg.resourcepack.RequiredPackGate;

import java.util.Queue;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketUtils;
import net.minecraft.network.protocol.common.ServerboundResourcePackPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ConfigurationTask;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import net.minecraft.server.network.config.ServerResourcePackConfigurationTask;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerConfigurationPacketListenerImpl.class)
abstract class RequiredPackConfigurationMixin extends ServerCommonPacketListenerImpl implements PackQualityListener {
    @Shadow @Final private Queue<ConfigurationTask> configurationTasks;
    /**
     * Stays null when the server does not require the pack or the player was routed as Bedrock.
     * The response hook then leaves packets to vanilla.
     */
    @Unique private RequiredPackConfigurationTask forest$requiredHd;

    protected RequiredPackConfigurationMixin(MinecraftServer server, Connection connection, CommonListenerCookie cookie) {
        super(server, connection, cookie);
    }

    @Inject(method = "addOptionalTasks", at = @At("TAIL"))
    private void forest$enqueueRequiredParts(CallbackInfo callback) {
        // Servers that do not require the official pack keep the vanilla task queue unchanged.
        if (!ExternalPackManifest.requiredByServer(server))
            return;
        try {
            BedrockPackAdmission.Route route = BedrockPackAdmission.route(playerProfile().id());
            if (route == BedrockPackAdmission.Route.REJECT_BEDROCK) {
                disconnect(Component.literal("No se pudo verificar la entrega del pack Bedrock oficial. Contacta con el administrador."));
                return;
            }
            // Verified Bedrock players skip the Java resource-pack task entirely.
            if (route == BedrockPackAdmission.Route.VERIFIED_BEDROCK) {
                configurationTasks.removeIf(task -> task instanceof ServerResourcePackConfigurationTask);
                return;
            }
            forest$requiredHd = new RequiredPackConfigurationTask(ExternalPackCatalog.embedded());
            // Replace the vanilla resource-pack task with the official required one.
            configurationTasks.removeIf(task -> task instanceof ServerResourcePackConfigurationTask);
            configurationTasks.add(forest$requiredHd);
        } catch (RuntimeException | LinkageError failure) {
            disconnect(Component.literal("No se pudo validar el pack HD obligatorio del servidor."));
        }
    }

    @Inject(method = "handleResourcePackResponse", at = @At("HEAD"), cancellable = true)
    private void forest$waitForEveryPart(ServerboundResourcePackPacket packet, CallbackInfo callback) {
        if (forest$requiredHd == null)
            return;
        // Task state is only touched on the server's packet thread. When called off that thread,
        // vanilla's helper re-queues the packet and throws, so the lines below run only on the
        // right thread.
        PacketUtils.ensureRunningOnSameThread(packet, (ServerConfigurationPacketListenerImpl) (Object) this,
                server.packetProcessor());
        // Cancelling here keeps vanilla's own pack-response handling from running for any player
        // who has the required task.
        callback.cancel();
        RequiredPackGate gate = forest$requiredHd.gate();
        // A pack response that arrives before the quality selection has built a gate is out of
        // order, so it disconnects.
        if (gate == null) {
            disconnect(Component.literal("La selección del pack oficial no ha terminado."));
            return;
        }
        // The gate ignores IDs outside the manifest. Success is not checked here because the
        // task's tick reports completion.
        gate.accept(packet.id(), RequiredPackGate.Status.valueOf(packet.action().name()));
        if (gate.failed())
            disconnect(Component.literal("Para entrar debes aceptar y cargar el pack HD oficial completo."));
    }

    @Override
    public void forest$selectTextureQuality(PackQualityResponse response) {
        try {
            if (forest$requiredHd == null)
                throw new IllegalStateException("Unsolicited quality response");
            // select rejects a repeated or mismatched response. Any exception from it, or from a
            // missing task, ends in a disconnect.
            forest$requiredHd.select(response);
        } catch (RuntimeException invalid) {
            disconnect(Component.literal("Calidad de texturas no autorizada o incompatible con el servidor."));
        }
    }
}
