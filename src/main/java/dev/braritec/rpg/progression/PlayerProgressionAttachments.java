/*
 * Registers and reads the per-player PlayerProgressionData attachment, which is created with the
 * initial value, persisted with CODEC, kept on death and synced only to its owner. initialize
 * hooks player join so every joining server player gets the attachment. update stores whatever
 * whole snapshot an operation returns, such as those built by the purchase or respec services.
 */
package dev.braritec.rpg.progression;

import dev.braritec.rpg.BraritecRpgMod;

import java.util.Objects;
import java.util.function.UnaryOperator;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentSyncPredicate;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class PlayerProgressionAttachments {
    public static final AttachmentType<PlayerProgressionData> PLAYER_PROGRESSION = AttachmentRegistry.create(
            Identifier.fromNamespaceAndPath("braritec_rpg", "player_progression"),
            builder -> builder.initializer(PlayerProgressionData::initial)
                    .persistent(PlayerProgressionData.CODEC)
                    .copyOnDeath()
                    .syncWith(PlayerProgressionData.STREAM_CODEC, AttachmentSyncPredicate.targetOnly()));

    /**
     * Makes initialize idempotent, so repeated calls never register the join listener more than
     * once.
     */
    private static boolean initialized;

    private PlayerProgressionAttachments() {
    }

    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        // Creating the attachment on join makes isAvailable true for a joined server player before
        // any progression change.
        ServerPlayerEvents.JOIN.register(player -> player.getAttachedOrCreate(PLAYER_PROGRESSION));
        BraritecRpgMod.LOGGER.info("Persistencia de progresion RPG registrada.");
    }

    public static PlayerProgressionData get(Player player) {
        // Falls back to the initial value without attaching it, so a reader with no synced data
        // still gets a usable snapshot.
        return player.getAttachedOrElse(PLAYER_PROGRESSION, PlayerProgressionData.initial());
    }

    public static boolean isAvailable(Player player) {
        // Tells real attached data apart from the fallback that get returns; it is false for a
        // null player.
        return player != null && player.getAttached(PLAYER_PROGRESSION) != null;
    }
    /** Use on trusted server paths only. Client readers must tolerate missing sync data. */
    public static PlayerProgressionData getOrCreate(ServerPlayer player) {
        return player.getAttachedOrCreate(PLAYER_PROGRESSION);
    }

    /**
     * Servidor autoritativo: reemplaza el snapshot completo para que disponibles,
     * gastados y valores permanezcan como una sola invariante.
     */
    public static PlayerProgressionData update(
            ServerPlayer player,
            UnaryOperator<PlayerProgressionData> operation) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(operation, "operation");
        // getOrCreate guarantees the operation receives a non-null snapshot. A null result throws
        // NullPointerException before anything is stored, so the old data stays in place.
        PlayerProgressionData current = getOrCreate(player);
        PlayerProgressionData updated = Objects.requireNonNull(
                operation.apply(current),
                "Progression update cannot return null");
        player.setAttached(PLAYER_PROGRESSION, updated);
        return updated;
    }
}
