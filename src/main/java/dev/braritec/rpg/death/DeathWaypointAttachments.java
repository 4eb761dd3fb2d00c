/*
 * Attaches a waypoint history to each player that is saved with the player, copied to the new
 * player entity after death, and synced only to that player's own client. update is the write
 * path. It applies a function to the current history and stores the result, so callers replace the
 * value rather than edit it. get reads without attaching anything.
 */
package dev.braritec.rpg.death;

import java.util.Objects;
import java.util.function.UnaryOperator;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentSyncPredicate;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** Synchronized, copy-on-death server authority for multiple death destinations. */
public final class DeathWaypointAttachments {
    public static final AttachmentType<DeathWaypointHistory> HISTORY =
            AttachmentRegistry.create(
                    Identifier.fromNamespaceAndPath("braritec_rpg", "death_waypoint_history"),
                    builder -> builder
                            .initializer(DeathWaypointHistory::initial)
                            .persistent(DeathWaypointHistory.CODEC)
                            .copyOnDeath()
                            .syncWith(DeathWaypointHistory.STREAM_CODEC,
                                    AttachmentSyncPredicate.targetOnly()));

    private static boolean initialized;

    private DeathWaypointAttachments() {
    }

    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        // Creating the attachment on join gives every player a history before it is first synced.
        ServerPlayerEvents.JOIN.register(player -> player.getAttachedOrCreate(HISTORY));
    }

    /**
     * A null player or an unattached history yields a fresh initial history, and nothing is
     * attached.
     */
    public static DeathWaypointHistory get(Player player) {
        return player == null
                ? DeathWaypointHistory.initial()
                : player.getAttachedOrElse(HISTORY, DeathWaypointHistory.initial());
    }

    public static DeathWaypointHistory update(
            ServerPlayer player, UnaryOperator<DeathWaypointHistory> operation) {
        Objects.requireNonNull(player, "player");
        // The operation must return a history; a null result throws before setAttached, so the old
        // value stays in place.
        DeathWaypointHistory updated = Objects.requireNonNull(
                operation.apply(player.getAttachedOrCreate(HISTORY)),
                "History update cannot return null");
        player.setAttached(HISTORY, updated);
        return updated;
    }
}
