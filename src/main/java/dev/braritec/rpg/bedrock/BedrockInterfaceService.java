/*
 * Wires the server's interface for Bedrock players into Fabric lifecycle, connection, tick and
 * command events, and turns each bridge's state into JSON diagnostics. initialize does its work
 * once. When geyser-fabric is loaded, it installs form groups and model bridges right away and
 * again on SERVER_STARTING and often SERVER_STARTED. It wipes their state on SERVER_STOPPED,
 * releases per-player form state on disconnect, and schedules periodic expiry and tick work
 * through RpgServerTickCoordinator. With or without Geyser, it registers the menu forms' tick and
 * stop, /rpg bedrock and /rpgbedrock, both handled by open, plus a join notice for authenticated
 * Bedrock players.
 */
package dev.braritec.rpg.bedrock;

import com.google.gson.Gson;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.industry.naval.ShipDeck;
import dev.braritec.rpg.industry.ui.PurposeForms;
import dev.braritec.rpg.official.OfficialBedrockIdentity;
import dev.braritec.rpg.official.OfficialSecurityService;
import dev.braritec.rpg.runtime.RpgServerTickCoordinator;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.level.ServerPlayer;

/** Registers the Bedrock bridges, forms, ticks and the /rpg bedrock command. */
public final class BedrockInterfaceService {
    /**
     * Set by the first initialize call so later calls return before registering any listener or
     * task a second time; nothing ever resets it.
     */
    private static boolean initialized;

    private BedrockInterfaceService() {}

    /**
     * Checks for geyser-fabric before touching BedrockCustomItemBridge, so without Geyser the
     * result is a constant JSON string with complete and bridgeLoaded both false.
     */
    public static String catalogEvidence() {
        if (!FabricLoader.getInstance().isModLoaded("geyser-fabric")) return "{\"complete\":false,\"bridgeLoaded\":false}";
        return new Gson().toJson(BedrockCustomItemBridge.coverage());
    }
    /**
     * Each of these serializes whatever its bridge returns using a new Gson instance; unlike
     * catalogEvidence, they call the bridge whether or not geyser-fabric is loaded.
     */
    public static String runtimeEvidence() { return new Gson().toJson(BedrockPackBridge.runtimeEvidence()); }
    public static String drakeEvidence() { return new Gson().toJson(GeyserDrakeBridge.evidence()); }
    public static String morphEvidence() { return new Gson().toJson(GeyserMorphBridge.evidence()); }
    public static String bestiaryEvidence() { return new Gson().toJson(GeyserBestiaryBridge.evidence()); }
    public static String ecosEvidence() { return new Gson().toJson(GeyserEcosBridge.evidence()); }
    public static String artifactEvidence() { return new Gson().toJson(GeyserArtifactBridge.evidence()); }
    public static String deckEvidence() { return new Gson().toJson(GeyserShipSurfaceBridge.evidence()); }
    public static String blockEvidence() { return new Gson().toJson(BedrockCustomBlockBridge.coverage()); }

    public static void initialize() {
        if (initialized) return;
        initialized = true;
        // Everything in this block depends on Geyser; without it only the commands and the join
        // message below are registered.
        if (FabricLoader.getInstance().isModLoaded("geyser-fabric")) {
            // Form transport state is cleared when the server stops and expired by a task named
            // bedrock_current_form with interval 40 on the tick coordinator.
            ServerLifecycleEvents.SERVER_STOPPED.register(GeyserFormTransport::clear);
            RpgServerTickCoordinator.register("bedrock_current_form", 40, GeyserFormTransport::expire);
            // Disconnect cleanup is queued with server.execute so it runs as a task on the
            // server's executor instead of inside the disconnect callback itself.
            ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> server.execute(() -> GeyserFormTransport.closed(handler.player)));
            // ShipDeck receives OfficialBedrockIdentity::authenticated as its identity callback,
            // and only when Geyser is present.
            ShipDeck.identity(OfficialBedrockIdentity::authenticated);
            ServerLifecycleEvents.SERVER_STOPPED.register(GeyserBedrockFormsService::clear);
            ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> server.execute(() -> GeyserBedrockFormsService.otherForm(handler.player)));
            // These bridges are initialized now and again on SERVER_STARTING below, so each
            // initialize must tolerate repeated calls; each one also gets a clear on
            // SERVER_STOPPED so a later server in the same process starts from empty state.
            GeyserDrakeBridge.initialize();
            GeyserShipSurfaceBridge.initialize();
            GeyserArtifactBridge.initialize();
            GeyserBestiaryBridge.initialize();
            GeyserEcosBridge.initialize();
            // Pack representation readiness is checked on a 20 interval, separately from the
            // per-bridge ticks.
            RpgServerTickCoordinator.register("bedrock_original_models_readiness", 20, BedrockPackBridge::verifyActiveRepresentations);
            ServerLifecycleEvents.SERVER_STARTING.register(server -> GeyserEcosBridge.initialize());
            // The ecos bridge ticks on interval 2, the shortest here; bestiary, artifact, morph
            // and drake use 5.
            RpgServerTickCoordinator.register("bedrock_ecos_models", 2, GeyserEcosBridge::tick);
            ServerLifecycleEvents.SERVER_STOPPED.register(GeyserEcosBridge::clear);
            ServerLifecycleEvents.SERVER_STARTING.register(server -> GeyserBestiaryBridge.initialize());
            RpgServerTickCoordinator.register("bedrock_bestiary_models", 5, GeyserBestiaryBridge::tick);
            ServerLifecycleEvents.SERVER_STOPPED.register(GeyserBestiaryBridge::clear);
            ServerLifecycleEvents.SERVER_STARTING.register(server -> GeyserArtifactBridge.initialize());
            RpgServerTickCoordinator.register("bedrock_artifact_fields", 5, GeyserArtifactBridge::tick);
            ServerLifecycleEvents.SERVER_STOPPED.register(GeyserArtifactBridge::clear);
            ServerLifecycleEvents.SERVER_STARTING.register(server -> GeyserShipSurfaceBridge.initialize());
            ServerLifecycleEvents.SERVER_STOPPED.register(GeyserShipSurfaceBridge::clear);
            GeyserMorphBridge.initialize();
            RpgServerTickCoordinator.register("bedrock_morph_representation", 5, GeyserMorphBridge::tick);
            ServerLifecycleEvents.SERVER_STARTING.register(server -> GeyserMorphBridge.initialize());
            ServerLifecycleEvents.SERVER_STOPPED.register(GeyserMorphBridge::clear);
            RpgServerTickCoordinator.register("bedrock_drake_representation", 5, GeyserDrakeBridge::tick);
            ServerLifecycleEvents.SERVER_STARTING.register(server -> GeyserDrakeBridge.initialize());
            ServerLifecycleEvents.SERVER_STOPPED.register(GeyserDrakeBridge::clear);
            // Community forms are installed three times: now, on SERVER_STARTING and on
            // SERVER_STARTED. Most form groups below follow the same pattern, so install must be
            // repeatable.
            GeyserCommunityForms.install();
            ServerLifecycleEvents.SERVER_STARTING.register(server -> GeyserCommunityForms.install());
            ServerLifecycleEvents.SERVER_STARTED.register(server -> GeyserCommunityForms.install());
            ServerLifecycleEvents.SERVER_STOPPED.register(GeyserCommunityForms::clear);
            RpgServerTickCoordinator.register("bedrock_community_views", 40, GeyserCommunityForms::expire);
            // These groups are installed once now; their repeat installs, and for some their clear
            // and expiry, are registered further down.
            GeyserDeviceForms.install();
            GeyserScrollForms.install();
            GeyserFreightForms.install();
            GeyserFermentForms.install();
            GeyserTurretForms.install();
            GeyserTextileForms.install();
            GeyserMusicForms.install();
            GeyserFactionForms.install();
            ServerLifecycleEvents.SERVER_STARTING.register(server -> GeyserFactionForms.install());
            ServerLifecycleEvents.SERVER_STARTED.register(server -> GeyserFactionForms.install());
            GeyserOathForms.install();
            GeyserWeatherForms.install();
            GeyserRitualForms.install();
            ServerLifecycleEvents.SERVER_STARTING.register(server -> { GeyserOathForms.install(); GeyserWeatherForms.install(); GeyserRitualForms.install(); });
            ServerLifecycleEvents.SERVER_STARTED.register(server -> { GeyserOathForms.install(); GeyserWeatherForms.install(); GeyserRitualForms.install(); });
            GeyserJewelryForms.install();
            ServerLifecycleEvents.SERVER_STARTING.register(server -> GeyserJewelryForms.install());
            ServerLifecycleEvents.SERVER_STARTED.register(server -> GeyserJewelryForms.install());
            ServerLifecycleEvents.SERVER_STARTING.register(server -> GeyserTurretForms.install());
            ServerLifecycleEvents.SERVER_STARTED.register(server -> GeyserTurretForms.install());
            ServerLifecycleEvents.SERVER_STOPPED.register(GeyserTurretForms::clear);
            ServerLifecycleEvents.SERVER_STARTING.register(server -> GeyserTextileForms.install());
            ServerLifecycleEvents.SERVER_STARTED.register(server -> GeyserTextileForms.install());
            ServerLifecycleEvents.SERVER_STOPPED.register(GeyserTextileForms::clear);
            RpgServerTickCoordinator.register("bedrock_textile_views", 40, GeyserTextileForms::expire);
            ServerLifecycleEvents.SERVER_STARTING.register(server -> GeyserMusicForms.install());
            ServerLifecycleEvents.SERVER_STARTED.register(server -> GeyserMusicForms.install());
            ServerLifecycleEvents.SERVER_STOPPED.register(GeyserMusicForms::clear);
            RpgServerTickCoordinator.register("bedrock_music_views", 40, GeyserMusicForms::expire);
            // The task named bedrock_runic_views calls GeyserTurretForms::expire and is the only
            // expiry task registered for turret forms.
            RpgServerTickCoordinator.register("bedrock_runic_views", 40, GeyserTurretForms::expire);
            ServerLifecycleEvents.SERVER_STARTING.register(server -> GeyserFermentForms.install());
            ServerLifecycleEvents.SERVER_STARTED.register(server -> GeyserFermentForms.install());
            ServerLifecycleEvents.SERVER_STARTING.register(server -> GeyserFreightForms.install());
            ServerLifecycleEvents.SERVER_STARTED.register(server -> GeyserFreightForms.install());
            GeyserHelpForms.install();
            ServerLifecycleEvents.SERVER_STARTING.register(server -> GeyserHelpForms.install());
            ServerLifecycleEvents.SERVER_STARTED.register(server -> GeyserHelpForms.install());
            ServerLifecycleEvents.SERVER_STOPPED.register(GeyserHelpForms::clear);
            RpgServerTickCoordinator.register("bedrock_help_views", 40, GeyserHelpForms::expire);
            // Help and device forms, like the form transport and main forms service above, release
            // a player's state on disconnect.
            ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> server.execute(() -> GeyserHelpForms.closed(handler.player)));
            ServerLifecycleEvents.SERVER_STARTING.register(server -> GeyserScrollForms.install());
            ServerLifecycleEvents.SERVER_STARTED.register(server -> GeyserScrollForms.install());
            ServerLifecycleEvents.SERVER_STARTING.register(server -> GeyserDeviceForms.install());
            ServerLifecycleEvents.SERVER_STARTED.register(server -> GeyserDeviceForms.install());
            ServerLifecycleEvents.SERVER_STOPPED.register(GeyserDeviceForms::clear);
            RpgServerTickCoordinator.register("bedrock_device_views", 40, GeyserDeviceForms::expire);
            ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> server.execute(() -> GeyserDeviceForms.closed(handler.player)));
            // Log the runtime evidence once per server instance.
            Set<net.minecraft.server.MinecraftServer> reported = Collections.newSetFromMap(new IdentityHashMap<>());
            // The set compares servers by identity, so for each MinecraftServer object add returns
            // true only on the first run of this task, and the evidence is logged once.
            RpgServerTickCoordinator.register("bedrock_runtime_evidence", 40, server -> {
                if (reported.add(server)) BraritecRpgMod.LOGGER.info("BEDROCK_RUNTIME {}", runtimeEvidence());
            });
            // Removing the stopped server keeps the set from holding a reference to it; a new
            // server is a new object and gets its own log line.
            ServerLifecycleEvents.SERVER_STOPPED.register(reported::remove);
            GeyserAccountAdapter.install();
            ServerLifecycleEvents.SERVER_STARTING.register(server -> GeyserAccountAdapter.install());
            ServerLifecycleEvents.SERVER_STOPPED.register(server -> GeyserAccountAdapter.clear());
            // Admission is installed only once, while pack initialization is repeated on
            // SERVER_STARTING and pack sessions are cleared on stop.
            BedrockPackBridge.installAdmission();
            BedrockPackBridge.initialize();
            ServerLifecycleEvents.SERVER_STARTING.register(server -> BedrockPackBridge.initialize());
            ServerLifecycleEvents.SERVER_STOPPED.register(server -> BedrockPackBridge.clearSessions());
            // Item and block bridges are tried now and again on SERVER_STARTING.
            BedrockCustomItemBridge.tryInitialize();
            BedrockCustomBlockBridge.tryInitialize();
            ServerLifecycleEvents.SERVER_STARTING.register(server -> BedrockCustomItemBridge.tryInitialize());
            ServerLifecycleEvents.SERVER_STARTING.register(server -> BedrockCustomBlockBridge.tryInitialize());
        }
        // Menu forms end on their own tick, which checks every 20th server tick, and are all closed
        // when the server stops.
        ServerTickEvents.END_SERVER_TICK.register(PurposeForms::tick);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> PurposeForms.clear());
        // Both command forms call open for the executing player; getPlayerOrException makes the
        // command fail for sources that are not players, such as the console.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            dispatcher.register(net.minecraft.commands.Commands.literal("rpg").then(net.minecraft.commands.Commands.literal("bedrock")
                    .executes(context -> open(context.getSource().getPlayerOrException()))));
            dispatcher.register(net.minecraft.commands.Commands.literal("rpgbedrock")
                    .executes(context -> open(context.getSource().getPlayerOrException())));
        });
        // Only players that OfficialSecurityService accepts as authenticated Bedrock sessions get
        // the hint about the command.
        ServerPlayerEvents.JOIN.register(player -> { if (OfficialSecurityService.isAuthenticatedBedrock(player))
            player.sendSystemMessage(net.minecraft.network.chat.Component.literal("Interfaz RPG Bedrock disponible: usa /rpg bedrock.")); });
        BraritecRpgMod.LOGGER.info("Puente de interfaz Bedrock autoritativa registrado.");
    }

    /**
     * Returns the command result: 1 if the main form was opened, and 0 if the player was refused,
     * the form did not open, or opening failed.
     */
    private static int open(ServerPlayer player) {
        if (!OfficialSecurityService.isAuthenticatedBedrock(player)) {
            player.sendSystemMessage(net.minecraft.network.chat.Component.literal("Esta interfaz sólo está disponible para una sesión Bedrock autenticada del servidor oficial."));
            return 0;
        }
        // Catching LinkageError as well as runtime failures means missing Geyser classes end in a
        // logged error and a message to the player rather than an exception escaping the command.
        try { return GeyserBedrockFormsService.openMain(player) ? 1 : 0; }
        catch (LinkageError | RuntimeException unavailable) {
            BraritecRpgMod.LOGGER.error("Geyser no pudo abrir la interfaz RPG Bedrock", unavailable);
            player.sendSystemMessage(net.minecraft.network.chat.Component.literal("La interfaz Bedrock no está disponible en esta instancia. El juego permanece protegido."));
            return 0;
        }
    }
}
