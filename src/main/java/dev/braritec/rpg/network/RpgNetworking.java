/*
 * Wires the server side of the RPG panel: it registers every serverbound and clientbound payload
 * type, hooks the journal sender and campaign reader, schedules a per-player snapshot broadcast,
 * and installs receivers for attribute, workbench and inventory requests. Each receiver runs the
 * same gate before handing off to a service: an authorization and arena check, then a per-player
 * rate limiter keyed by UUID and game time. The four limiters are shared static state. They are
 * emptied per player on disconnect and completely when the server stops. initialize must run
 * before players connect, and the initialized flag turns repeat calls into no-ops.
 */
package dev.braritec.rpg.network;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.account.FabricAccount;
import dev.braritec.rpg.adventure.AdventureJournal;
import dev.braritec.rpg.adventure.ContextJournal;
import dev.braritec.rpg.adventure.ContextJournalPayload;
import dev.braritec.rpg.adventure.JournalPayload;
import dev.braritec.rpg.alchemy.AlchemyKnowledgeAttachments;
import dev.braritec.rpg.attributes.PlayerAttributeEffects;
import dev.braritec.rpg.attributes.PrimaryAttribute;
import dev.braritec.rpg.attributes.RpgAttributeRules;
import dev.braritec.rpg.classarena.ClassArena;
import dev.braritec.rpg.classarena.SkyIslands;
import dev.braritec.rpg.config.RpgServerConfigService;
import dev.braritec.rpg.endgame.EndProgressionAttachments;
import dev.braritec.rpg.endgame.EndProgressionData;
import dev.braritec.rpg.energy.EnergyRules;
import dev.braritec.rpg.energy.PlayerEnergyAttachments;
import dev.braritec.rpg.help.ProgressiveHelpAttachments;
import dev.braritec.rpg.inventory.InventoryManagementService;
import dev.braritec.rpg.nether.NetherProgressionAttachments;
import dev.braritec.rpg.nether.NetherProgressionData;
import dev.braritec.rpg.ocean.OceanProgressionAttachments;
import dev.braritec.rpg.ocean.OceanProgressionData;
import dev.braritec.rpg.official.OfficialSecurityService;
import dev.braritec.rpg.profession.ProfessionBenefitPayload;
import dev.braritec.rpg.profession.ProfessionMasteryAttachments;
import dev.braritec.rpg.profession.ProfessionMasteryData;
import dev.braritec.rpg.progression.AttributePurchaseService;
import dev.braritec.rpg.progression.PlayerProgressionAttachments;
import dev.braritec.rpg.progression.PlayerProgressionData;
import dev.braritec.rpg.progression.ProgressionWorkbenchService;
import dev.braritec.rpg.runtime.RpgServerTickCoordinator;
import dev.braritec.rpg.thirst.PlayerThirstAttachments;

import java.util.Arrays;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerPlayer;

/**
 * Registra los paquetes del panel RPG, el envío periódico de instantáneas y los
 * receptores de solicitudes del cliente con su limitación por jugador.
 */
public final class RpgNetworking {
    /**
     * Tick interval handed to the attribute, workbench and inventory limiters. It has package
     * access, so other classes in this package can read the same value.
     */
    static final int REQUEST_INTERVAL_TICKS = 2;
    private static final PlayerRequestRateLimiter ATTRIBUTE_RATE_LIMITER = new PlayerRequestRateLimiter(REQUEST_INTERVAL_TICKS);
    private static final PlayerRequestRateLimiter WORKBENCH_RATE_LIMITER = new PlayerRequestRateLimiter(REQUEST_INTERVAL_TICKS);
    /**
     * Refresh requests get their own limiter with a 20-tick interval. A refresh therefore never
     * uses up the allowance of the 2-tick workbench limiter, and the reverse also holds.
     */
    private static final PlayerRequestRateLimiter WORKBENCH_REFRESH_RATE_LIMITER = new PlayerRequestRateLimiter(20L);
    private static final PlayerRequestRateLimiter INVENTORY_RATE_LIMITER = new PlayerRequestRateLimiter(REQUEST_INTERVAL_TICKS);
    /**
     * Plain static flag with no synchronization, so the guard holds only for calls made from a
     * single thread.
     */
    private static boolean initialized;

    private RpgNetworking() {
    }

    public static void initialize() {
        // Repeat calls stop here, so payload types, receivers and event listeners are registered
        // exactly once.
        if (initialized) return;
        initialized = true;

        ResourcePackQualityNetworking.initialize();
        FabricAccount.initialize();
        // Serverbound types are registered here, before the receivers below attach handlers to
        // them.
        PayloadTypeRegistry.serverboundPlay().register(SpendPrimaryAttributePayload.TYPE, SpendPrimaryAttributePayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ProgressionWorkbenchRequestPayload.TYPE, ProgressionWorkbenchRequestPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(InventoryManagementRequestPayload.TYPE, InventoryManagementRequestPayload.CODEC);
        // Clientbound types the server pushes. Every send below checks canSend first, so a client
        // that has not announced a channel is skipped instead of receiving an unknown payload.
        PayloadTypeRegistry.clientboundPlay().register(OpenProgressionWorkbenchPayload.TYPE, OpenProgressionWorkbenchPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ProgressionWorkbenchStatePayload.TYPE, ProgressionWorkbenchStatePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(CrossLoaderSnapshotPayload.TYPE, CrossLoaderSnapshotPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ProfessionBenefitPayload.TYPE, ProfessionBenefitPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(CrossLoaderDetailPayload.TYPE, CrossLoaderDetailPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(CrossLoaderStatsPayload.TYPE, CrossLoaderStatsPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(CrossLoaderHelpPayload.TYPE, CrossLoaderHelpPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(JournalPayload.TYPE, JournalPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ContextJournalPayload.TYPE, ContextJournalPayload.CODEC);

        // Context journal documents go out only to clients that announced the context journal
        // channel; others are skipped without error.
        ContextJournal.documentSender((player, payload) -> {
            if (ServerPlayNetworking.canSend(player, ContextJournalPayload.TYPE)) {
                ServerPlayNetworking.send(player, payload);
            }
        });
        // Builds the per-player campaign view from the ocean, nether and end progress attachments.
        // Stages are passed as enum ordinals, so reordering those enums changes the numbers the
        // journal receives.
        AdventureJournal.campaigns(player -> {
            OceanProgressionData ocean = OceanProgressionAttachments.get(player);
            NetherProgressionData nether = NetherProgressionAttachments.get(player);
            EndProgressionData end = EndProgressionAttachments.get(player);
            return new AdventureJournal.Campaign(ocean.regionMask(), ocean.frontMask(), ocean.salvageKills(),
                    ocean.ruinKills(), ocean.monumentKills(), ocean.elderDefeated(), ocean.stage().ordinal(),
                    nether.biomeMask(), nether.conquestMask(), nether.stage().ordinal(),
                    end.sigilMask(), end.stage().ordinal());
        });
        // Each run walks every online player. Stats, help, detail and the main snapshot are sent
        // on every run, while journal observation and journal payloads happen only when the server
        // tick count is a multiple of 40.
        RpgServerTickCoordinator.register("network_snapshot", 10, server -> {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                // Observation runs before the two journal sends in the same pass, so the snapshots
                // sent on ticks 40, 80 and so on already include that pass's observations.
                if (server.getTickCount() % 40 == 0) {
                    AdventureJournal.observe(player);
                    ContextJournal.observe(player);
                }
                if (server.getTickCount() % 40 == 0 && ServerPlayNetworking.canSend(player, JournalPayload.TYPE)) {
                    ServerPlayNetworking.send(player, AdventureJournal.snapshot(player));
                }
                if (server.getTickCount() % 40 == 0 && ServerPlayNetworking.canSend(player, ContextJournalPayload.TYPE)) {
                    ServerPlayNetworking.send(player, ContextJournal.snapshot(player));
                }
                // Derived stats are recomputed on every run from the primary attributes and the
                // current server attribute config, so a config change reaches the client without a
                // relog.
                if (ServerPlayNetworking.canSend(player, CrossLoaderStatsPayload.TYPE)) {
                    ServerPlayNetworking.send(player, CrossLoaderStatsPayload.from(
                            RpgAttributeRules.derive(PlayerProgressionAttachments.getOrCreate(player).primaryAttributes(),
                                    RpgServerConfigService.current(server).attributes())));
                }
                // Help progress travels as two masks: which entries are unlocked and which are
                // mastered.
                if (ServerPlayNetworking.canSend(player, CrossLoaderHelpPayload.TYPE)) {
                    var help = ProgressiveHelpAttachments.get(player);
                    ServerPlayNetworking.send(player, new CrossLoaderHelpPayload(help.unlockedMask(), help.masteredMask()));
                }
                // Maximum energy is derived from attributes and config on each send, together with
                // the exhausted flag and the mask of known alchemy ingredients.
                if (ServerPlayNetworking.canSend(player, CrossLoaderDetailPayload.TYPE)) {
                    ServerPlayNetworking.send(player, new CrossLoaderDetailPayload(
                            EnergyRules.maximumEnergy(PlayerProgressionAttachments.getOrCreate(player).primaryAttributes(),
                                    RpgServerConfigService.current(server).attributes()),
                            PlayerEnergyAttachments.getOrCreate(player).exhausted(),
                            AlchemyKnowledgeAttachments.get(player).ingredientMask()));
                }
                // A client that cannot take the main snapshot also gets no profession benefits,
                // because that send sits behind this check.
                if (!ServerPlayNetworking.canSend(player, CrossLoaderSnapshotPayload.TYPE)) continue;
                PlayerProgressionData progression = PlayerProgressionAttachments.getOrCreate(player);
                ProfessionMasteryData professions = ProfessionMasteryAttachments.get(player);
                if (ServerPlayNetworking.canSend(player, ProfessionBenefitPayload.TYPE)) {
                    ServerPlayNetworking.send(player, ProfessionBenefitPayload.from(player));
                }
                // Saturation is a float rounded to an int, so 4.5 becomes 5 and 4.4 becomes 4.
                // Attribute values are listed in PrimaryAttribute.values() order, and the reader
                // must use that same order.
                ServerPlayNetworking.send(player, new CrossLoaderSnapshotPayload(
                        PlayerThirstAttachments.getOrCreate(player).thirstLevel(),
                        PlayerEnergyAttachments.getOrCreate(player).energyLevel(),
                        player.getFoodData().getFoodLevel(),
                        Math.round(player.getFoodData().getSaturationLevel()),
                        progression.rpgRank(),
                        progression.availableAttributePoints(),
                        new CrossLoaderSnapshotPayload.ProgressionPayload(
                                Arrays.stream(PrimaryAttribute.values())
                                        .map(attribute -> progression.primaryAttributes().value(attribute)).toList(),
                                professions)));
            }
        });

        // The gate order is authorization and arena check, then rate limit, then id lookup and
        // purchase. Only a rate-limit rejection is reported through noteRejectedRequest. A request
        // that fails the first check is dropped silently.
        ServerPlayNetworking.registerGlobalReceiver(SpendPrimaryAttributePayload.TYPE, (payload, context) -> {
            // Because && binds tighter than ||, the request is dropped if the player is
            // unauthorized. It is also dropped if the player is isolated in the class arena while
            // SkyIslands is not active for them.
            if (!OfficialSecurityService.isAuthorized(context.player())
                    || ClassArena.isolated(context.player()) && !SkyIslands.active(context.player())) return;
            // The limiter is keyed by player UUID and the current level's game time, so the
            // allowance is measured in ticks of the level the player is in.
            if (!ATTRIBUTE_RATE_LIMITER.tryAcquire(
                    context.player().getUUID(), context.player().level().getGameTime())) {
                OfficialSecurityService.noteRejectedRequest(context.player());
                return;
            }
            // An unknown attribute id leaves the Optional empty, and the request then does
            // nothing.
            PrimaryAttribute.fromId(payload.attributeId()).ifPresent(attribute -> {
                PlayerProgressionData current = PlayerProgressionAttachments.getOrCreate(context.player());
                // The purchase is worked out against the current data. The result is stored and
                // its effects applied only when it succeeded, so a failed purchase leaves stored
                // data and effects as they were.
                AttributePurchaseService.Result result = AttributePurchaseService.purchase(current, attribute);
                if (result.succeeded()) {
                    // The updater ignores its input and stores the computed result. Effects are
                    // then reapplied from that same data.
                    PlayerProgressionAttachments.update(context.player(), ignored -> result.data());
                    PlayerAttributeEffects.apply(context.player(), result.data());
                }
            });
        });
        ServerPlayNetworking.registerGlobalReceiver(ProgressionWorkbenchRequestPayload.TYPE,
                (payload, context) -> {
                    if (!OfficialSecurityService.isAuthorized(context.player())
                            || ClassArena.isolated(context.player()) && !SkyIslands.active(context.player())) return;
                    // REFRESH actions use the 20-tick limiter; every other action uses the 2-tick
                    // workbench limiter.
                    PlayerRequestRateLimiter limiter = payload.action() == ProgressionWorkbenchAction.REFRESH
                            ? WORKBENCH_REFRESH_RATE_LIMITER : WORKBENCH_RATE_LIMITER;
                    if (!limiter.tryAcquire(
                            context.player().getUUID(), context.player().level().getGameTime())) {
                        OfficialSecurityService.noteRejectedRequest(context.player());
                        return;
                    }
                    ProgressionWorkbenchService.handle(context.player(), payload);
                });
        // Same gate order as the workbench receiver. Its own limiter means inventory requests
        // never share a budget with workbench ones.
        ServerPlayNetworking.registerGlobalReceiver(InventoryManagementRequestPayload.TYPE,
                (payload, context) -> {
                    if (!OfficialSecurityService.isAuthorized(context.player())
                            || ClassArena.isolated(context.player()) && !SkyIslands.active(context.player())) return;
                    if (!INVENTORY_RATE_LIMITER.tryAcquire(
                            context.player().getUUID(), context.player().level().getGameTime())) {
                        OfficialSecurityService.noteRejectedRequest(context.player());
                        return;
                    }
                    InventoryManagementService.handle(context.player(), payload);
                });
        // Libera el estado de limitación del jugador al desconectarse.
        ServerPlayConnectionEvents.DISCONNECT.register(
                (handler, server) -> {
                    // Each of the four limiters keeps its own per-UUID state, so all four must be
                    // released. A newly added limiter needs a line here and in the stop hook.
                    ATTRIBUTE_RATE_LIMITER.forget(handler.player.getUUID());
                    WORKBENCH_RATE_LIMITER.forget(handler.player.getUUID());
                    WORKBENCH_REFRESH_RATE_LIMITER.forget(handler.player.getUUID());
                    INVENTORY_RATE_LIMITER.forget(handler.player.getUUID());
                });
        ServerLifecycleEvents.SERVER_STOPPED
                .register(server -> {
                    // Emptying every limiter on stop means a later server in the same process
                    // starts without entries left from earlier sessions.
                    ATTRIBUTE_RATE_LIMITER.clear();
                    WORKBENCH_RATE_LIMITER.clear();
                    WORKBENCH_REFRESH_RATE_LIMITER.clear();
                    INVENTORY_RATE_LIMITER.clear();
                });
        BraritecRpgMod.LOGGER.info("Red del panel RPG registrada.");
    }
}
