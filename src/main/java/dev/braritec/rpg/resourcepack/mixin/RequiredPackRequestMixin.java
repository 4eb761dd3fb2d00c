/*
 * Client-side hook into the common packet listener that answers the server's quality request and
 * screens every resource-pack push against the embedded catalog. One PackQualitySession is created
 * lazily per listener and shared by both paths. As a result, the resolution chosen when answering
 * decides which official parts later pushes must match.
 */
package dev.braritec.rpg.resourcepack.mixin;

import dev.braritec.rpg.resourcepack.ExternalPackCatalog;
import dev.braritec.rpg.resourcepack.LanServerSettings;
import dev.braritec.rpg.resourcepack.PackQualityListener;
import dev.braritec.rpg.resourcepack.PackQualityRequest;
import dev.braritec.rpg.resourcepack.PackQualityResponse;
import dev.braritec.rpg.resourcepack.PackQualitySession;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientCommonPacketListenerImpl;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketUtils;
import net.minecraft.network.protocol.common.ClientboundResourcePackPushPacket;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientCommonPacketListenerImpl.class)
abstract class RequiredPackRequestMixin implements PackQualityListener.Client {
    @Shadow @Final protected Connection connection;
    @Unique private PackQualitySession forest$qualitySession;

    /**
     * A push that arrives before any quality request also creates the session, and accept then
     * throws for official IDs because nothing has been selected yet.
     */
    @Unique
    private PackQualitySession forest$qualitySession() {
        if (forest$qualitySession == null)
            forest$qualitySession = new PackQualitySession(ExternalPackCatalog.embedded());
        return forest$qualitySession;
    }

    @Override
    public PackQualityResponse forest$selectTextureQuality(PackQualityRequest request) {
        // A local LAN host derives the resolution from the player's selected resource packs.
        int resolution = LanServerSettings.local().isPresent()
                ? LanServerSettings.selectedResolution(Minecraft.getInstance().options.resourcePacks)
                : ExternalPackCatalog.preferredResolution();
        // Throws if the request is repeated or its digest differs from the embedded catalog.
        return forest$qualitySession().select(request, resolution);
    }

    @Override
    public void forest$rejectTextureQuality(Component reason) {
        connection.disconnect(reason);
    }

    @Inject(method = "handleResourcePackPush", at = @At("HEAD"), cancellable = true)
    private void forest$checkOfficialIdentity(ClientboundResourcePackPushPacket packet, CallbackInfo callback) {
        // Validate the push before the vanilla handler processes it.
        PacketUtils.ensureRunningOnSameThread(packet, (ClientCommonPacketListenerImpl) (Object) this,
                Minecraft.getInstance().packetProcessor());
        try {
            // Packs outside the catalog pass only if catalog.validateRequest accepts them. Any
            // throw cancels the vanilla handler and disconnects, so vanilla never processes that
            // push.
            forest$qualitySession().accept(packet.id(), packet.hash(), packet.url(), packet.required());
        } catch (RuntimeException | LinkageError invalid) {
            callback.cancel();
            connection.disconnect(Component.literal("El pack solicitado no coincide con la release oficial instalada."));
        }
    }
}
