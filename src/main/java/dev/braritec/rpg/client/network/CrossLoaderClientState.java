/*
 * Keeps client-side copies of server data (derived stats, a detail payload and saturation), each
 * tagged with the connection it arrived on, and copies snapshot values into player attachments
 * when the server does not accept the native payloads. Every receiver registered by initialize
 * captures the connection on the network thread, hands off to the client thread, and drops the
 * payload if the connection has changed by then. The readers saturation, currentStats and
 * maximumEnergy compare the stored connection with the current one, so values from an earlier
 * server are not returned even before the disconnect hook clears them. initialize has to run
 * before these payloads can arrive.
 */
package dev.braritec.rpg.client.network;

import dev.braritec.rpg.adventure.ContextJournalPayload;
import dev.braritec.rpg.adventure.JournalPayload;
import dev.braritec.rpg.alchemy.AlchemyKnowledgeAttachments;
import dev.braritec.rpg.alchemy.AlchemyKnowledgeData;
import dev.braritec.rpg.attributes.DerivedStats;
import dev.braritec.rpg.attributes.PrimaryAttributes;
import dev.braritec.rpg.client.help.JournalClientState;
import dev.braritec.rpg.energy.PlayerEnergyAttachments;
import dev.braritec.rpg.energy.PlayerEnergyData;
import dev.braritec.rpg.network.CrossLoaderDetailPayload;
import dev.braritec.rpg.network.CrossLoaderSnapshotPayload;
import dev.braritec.rpg.network.CrossLoaderStatsPayload;
import dev.braritec.rpg.network.SpendPrimaryAttributePayload;
import dev.braritec.rpg.profession.ProfessionBenefitPayload;
import dev.braritec.rpg.profession.ProfessionBenefits;
import dev.braritec.rpg.profession.ProfessionMasteryAttachments;
import dev.braritec.rpg.profession.ProfessionMasteryData;
import dev.braritec.rpg.progression.PlayerProgressionAttachments;
import dev.braritec.rpg.progression.PlayerProgressionData;
import dev.braritec.rpg.thirst.PlayerThirstAttachments;
import dev.braritec.rpg.thirst.PlayerThirstData;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;

public final class CrossLoaderClientState {
    /**
     * Connection that delivered detail; maximumEnergy and apply read detail only while this still
     * equals the current connection.
     */
    private static ClientPacketListener connection;
    private static CrossLoaderDetailPayload detail;
    /**
     * Set by apply on every snapshot, including when attachments are not mirrored, so saturation
     * works against native servers too.
     */
    private static ClientPacketListener saturationConnection;
    private static int saturation;
    /**
     * Connection that delivered serverStats; currentStats checks it the same way.
     */
    private static ClientPacketListener statsConnection;
    private static DerivedStats serverStats;

    /**
     * Returns 0 when the last snapshot came from a different connection; the disconnect hook also
     * resets the stored value to 0.
     */
    public static int saturation() {
        return saturationConnection == Minecraft.getInstance().getConnection() ? saturation : 0;
    }

    private CrossLoaderClientState() {
    }

    public static void initialize() {
        // Each receiver ignores payloads that arrive after the connection they came from has changed.
        ClientPlayNetworking.registerGlobalReceiver(
                ProfessionBenefitPayload.TYPE,
                (payload, context) -> {
                    // Captured before execute so the check on the client thread can tell whether a
                    // reconnect happened in between.
                    var source = context.client().getConnection();
                    context.client().execute(() -> {
                        if (source != null && source == context.client().getConnection()) {
                            ProfessionBenefits.presentation(payload);
                        }
                    });
                }
        );
        // When there is no local player, the supplier falls back to initial mastery data, so
        // ProfessionBenefits always gets a value.
        ProfessionBenefits.client(() -> Minecraft.getInstance().player == null
                ? ProfessionMasteryData.initial()
                : ProfessionMasteryAttachments.get(Minecraft.getInstance().player));
        ClientPlayNetworking.registerGlobalReceiver(
                ContextJournalPayload.TYPE,
                (payload, context) -> {
                    var source = context.client().getConnection();
                    context.client().execute(() -> {
                        if (source != null && source == context.client().getConnection()) {
                            JournalClientState.accept(payload);
                        }
                    });
                }
        );
        ClientPlayNetworking.registerGlobalReceiver(
                JournalPayload.TYPE,
                (payload, context) -> {
                    var source = context.client().getConnection();
                    context.client().execute(() -> {
                        if (source != null && source == context.client().getConnection()) {
                            JournalClientState.accept(payload);
                        }
                    });
                }
        );
        ClientPlayNetworking.registerGlobalReceiver(
                CrossLoaderStatsPayload.TYPE,
                (payload, context) -> {
                    var source = context.client().getConnection();
                    context.client().execute(() -> {
                        if (source == null || source != context.client().getConnection()) {
                            return;
                        }
                        // Both fields are written together, so currentStats never pairs stats with
                        // the wrong connection.
                        statsConnection = source;
                        serverStats = payload.stats();
                    });
                }
        );
        ClientPlayNetworking.registerGlobalReceiver(
                CrossLoaderDetailPayload.TYPE,
                (payload, context) -> {
                    var source = context.client().getConnection();
                    context.client().execute(() -> {
                        if (source == null || source != context.client().getConnection()) {
                            return;
                        }
                        connection = source;
                        detail = payload;
                        // Alchemy knowledge is written to the player only for servers without the
                        // native payloads, and only when a player exists; otherwise the payload
                        // just updates detail.
                        if (!nativeAttachments() && context.client().player != null) {
                            context.client().player.setAttached(
                                    AlchemyKnowledgeAttachments.DATA,
                                    new AlchemyKnowledgeData(1, payload.alchemyIngredients())
                            );
                        }
                    });
                }
        );
        ClientPlayNetworking.registerGlobalReceiver(
                CrossLoaderSnapshotPayload.TYPE,
                (payload, context) -> {
                    var source = context.client().getConnection();
                    context.client().execute(() -> {
                        if (source != null && source == context.client().getConnection()) {
                            apply(payload);
                        }
                    });
                }
        );
        // Journal and benefit presentation are cleared on every disconnect. Tagged state is
        // cleared only when it belongs to the closing handler, so a late disconnect of an old
        // connection leaves a newer connection's data in place.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            JournalClientState.clear();
            ProfessionBenefits.presentation(null);
            if (saturationConnection == handler) {
                saturationConnection = null;
                saturation = 0;
            }
            if (connection == handler) {
                connection = null;
                detail = null;
            }
            if (statsConnection == handler) {
                statsConnection = null;
                serverStats = null;
            }
        });
    }

    // A server that accepts the native payloads syncs attachments itself, so snapshots are not mirrored.
    private static boolean nativeAttachments() {
        // True when the server has registered the native spend-attribute channel, which marks a
        // server that syncs attachments itself.
        return ClientPlayNetworking.canSend(SpendPrimaryAttributePayload.TYPE);
    }

    public static DerivedStats currentStats() {
        var current = Minecraft.getInstance().getConnection();
        // A null connection never matches, so outside a session this returns null even if
        // serverStats is still set.
        return current != null && current == statsConnection ? serverStats : null;
    }

    public static int maximumEnergy(int fallback) {
        var current = Minecraft.getInstance().getConnection();
        // Falls back when no detail has arrived or it came from another connection, e.g.
        // maximumEnergy(20) before any detail payload returns 20.
        return current != null && current == connection && detail != null
                ? detail.maximumEnergy()
                : fallback;
    }

    private static void apply(CrossLoaderSnapshotPayload payload) {
        var player = Minecraft.getInstance().player;
        // Recorded before the early return so saturation is available on native servers and while
        // no player exists.
        saturationConnection = Minecraft.getInstance().getConnection();
        saturation = payload.saturation();
        if (player == null || nativeAttachments()) {
            return;
        }
        // The attributes list must hold at least seven values, read in order into
        // PrimaryAttributes; fewer makes get throw.
        var values = payload.attributes();
        var professions = payload.professions();
        var attributes = new PrimaryAttributes(
                values.get(0), values.get(1), values.get(2), values.get(3),
                values.get(4), values.get(5), values.get(6)
        );
        player.setAttached(
                PlayerThirstAttachments.PLAYER_THIRST,
                new PlayerThirstData(2, payload.thirst(), 0, 0, 0L)
        );
        // Exhaustion comes only from a detail payload of the same connection; a snapshot that
        // arrives before any detail marks energy as not exhausted.
        var exhausted = detail != null && connection == Minecraft.getInstance().getConnection()
                && detail.exhausted();
        player.setAttached(
                PlayerEnergyAttachments.PLAYER_ENERGY,
                new PlayerEnergyData(1, payload.energy(), exhausted, 0L)
        );
        // The spent-point count is attributes.totalPoints() cast to int, and the next field is
        // rank times ten, e.g. rank 3 gives 30.
        player.setAttached(
                PlayerProgressionAttachments.PLAYER_PROGRESSION,
                new PlayerProgressionData(
                        4,
                        payload.rank(),
                        payload.points(),
                        (int) attributes.totalPoints(),
                        attributes,
                        payload.rank() * 10,
                        false
                )
        );
        player.setAttached(ProfessionMasteryAttachments.DATA, payload.progression().state());
    }
}
