/*
 * Runs once at client start as the Fabric client entry point and wires every client-side feature
 * in a fixed sequence. It registers the build preview's picture-in-picture renderer and a
 * controller action for the help screen, then runs the identity and security checks. It installs a
 * configuration-phase handler that answers the server's texture-quality request, initializes each
 * feature module and logs that startup finished. The steps run in a straight line, so an exception
 * from any initializer stops every later one.
 */
package dev.braritec.rpg.client;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.client.account.FabricAccountClient;
import dev.braritec.rpg.client.archive.ResonanceArchiveClient;
import dev.braritec.rpg.client.controller.ControllerClient;
import dev.braritec.rpg.client.crafting.FabricConnectedCraftingClient;
import dev.braritec.rpg.client.creature.FabricCreatureClient;
import dev.braritec.rpg.client.dynamiclight.ColoredLightClient;
import dev.braritec.rpg.client.dynamiclight.DynamicLightClient;
import dev.braritec.rpg.client.feedback.PlayerFeedbackClient;
import dev.braritec.rpg.client.healthbar.EnemyHealthBarRenderer;
import dev.braritec.rpg.client.help.BuildPreviewScreen;
import dev.braritec.rpg.client.help.ProgressiveHelpClient;
import dev.braritec.rpg.client.help.RpgHelpScreen;
import dev.braritec.rpg.client.hopper.CalibratedHopperClient;
import dev.braritec.rpg.client.hud.HudSettingsController;
import dev.braritec.rpg.client.hud.MiningInsightHud;
import dev.braritec.rpg.client.hud.RpgAtlasHud;
import dev.braritec.rpg.client.hud.RpgSpyglassHud;
import dev.braritec.rpg.client.hud.RpgStatusHud;
import dev.braritec.rpg.client.hud.RpgTopMmrHud;
import dev.braritec.rpg.client.identity.MobMmrNameRenderer;
import dev.braritec.rpg.client.inventory.InventoryManagementClient;
import dev.braritec.rpg.client.mineral.MineralTreatmentTooltipClient;
import dev.braritec.rpg.client.navigation.AtlasClientController;
import dev.braritec.rpg.client.navigation.DeathWaypointTooltipClient;
import dev.braritec.rpg.client.network.CrossLoaderClientState;
import dev.braritec.rpg.client.nutrition.FoodTooltipClient;
import dev.braritec.rpg.client.official.OfficialClientSecurity;
import dev.braritec.rpg.client.panel.RpgInventoryPanel;
import dev.braritec.rpg.client.particle.RpgParticleClient;
import dev.braritec.rpg.client.progression.ProgressionWorkbenchClient;
import dev.braritec.rpg.client.recipecatalog.FabricCatalogClient;
import dev.braritec.rpg.client.rest.StrawBedTooltipClient;
import dev.braritec.rpg.client.spyglass.SpyglassClientController;
import dev.braritec.rpg.client.storage.StorageChestClient;
import dev.braritec.rpg.client.team.ClanTableClient;
import dev.braritec.rpg.client.terrain.TerrainBlendClient;
import dev.braritec.rpg.client.territory.BeaconProtectionClient;
import dev.braritec.rpg.client.territory.DoorCodeLockClient;
import dev.braritec.rpg.client.visual.RpgEntityVisuals;
import dev.braritec.rpg.client.voice.ProximityVoiceClient;
import dev.braritec.rpg.provenance.ProjectProvenance;
import dev.braritec.rpg.resourcepack.PackQualityListener;
import dev.braritec.rpg.resourcepack.PackQualityRequest;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.PictureInPictureRendererRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class BraritecRpgClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // The factory is called with a render context and constructs
        // BuildPreviewScreen.PlanRenderer with that context's entity render dispatcher.
        PictureInPictureRendererRegistry.register(context -> new BuildPreviewScreen.PlanRenderer(
                context.minecraft().getEntityRenderDispatcher()));
        // When the action fires it opens a new RpgHelpScreen and passes in the screen currently
        // shown.
        ControllerClient.registerAction("key.braritec_rpg.progressive_help", () -> {
            Minecraft mc = Minecraft.getInstance();
            mc.setScreenAndShow(new RpgHelpScreen(mc.gui.screen()));
        });
        FabricCreatureClient.initialize();
        // The provenance check and the official client security setup both run before any network
        // receiver is registered below.
        ProjectProvenance.verifyEmbeddedIdentity();
        OfficialClientSecurity.initialize();
        // Handles PackQualityRequest during the configuration phase. The packet listener is cast
        // to PackQualityListener.Client, which picks a texture quality for the payload, and its
        // answer is sent straight back to the server.
        ClientConfigurationNetworking.registerGlobalReceiver(
                PackQualityRequest.TYPE,
                (payload, context) -> {
                    try {
                        context.responseSender().sendPacket(((PackQualityListener.Client) context.packetListener()).forest$selectTextureQuality(payload));
                    } catch (RuntimeException invalid) {
                        ((PackQualityListener.Client) context.packetListener()).forest$rejectTextureQuality(Component.literal(
                                "Elige una calidad oficial en el launcher y actualiza el cliente para este servidor."));
                    }
                });
        CrossLoaderClientState.initialize();
        ResonanceArchiveClient.initialize();
        FabricAccountClient.initialize();
        FabricConnectedCraftingClient.initialize();
        FabricCatalogClient.initialize();
        StorageChestClient.initialize();
        PlayerFeedbackClient.initialize();
        // Registers a start-of-tick poll, so the shader flag is only refreshed once client ticks
        // begin.
        ShaderCompatibility.initialize();
        DynamicLightClient.initialize();
        ColoredLightClient.initialize();
        TerrainBlendClient.initialize();
        RpgEntityVisuals.initialize();
        RpgParticleClient.initialize();
        MobMmrNameRenderer.initialize();
        EnemyHealthBarRenderer.initialize();
        SpyglassClientController.initialize();
        HudSettingsController.initialize();
        ProgressiveHelpClient.initialize();
        RpgStatusHud.initialize();
        RpgTopMmrHud.initialize();
        RpgSpyglassHud.initialize();
        RpgAtlasHud.initialize();
        AtlasClientController.initialize();
        MiningInsightHud.initialize();
        RpgInventoryPanel.initialize();
        InventoryManagementClient.initialize();
        FoodTooltipClient.initialize();
        MineralTreatmentTooltipClient.initialize();
        StrawBedTooltipClient.initialize();
        DeathWaypointTooltipClient.initialize();
        CalibratedHopperClient.initialize();
        ProgressionWorkbenchClient.initialize();
        ClanTableClient.initialize();
        BeaconProtectionClient.initialize();
        DoorCodeLockClient.initialize();
        ProximityVoiceClient.initialize();
        // Reached only if every initializer above returned without throwing.
        BraritecRpgMod.LOGGER.info("Cliente de Forest of Dearest Wishes iniciado.");
    }
}
