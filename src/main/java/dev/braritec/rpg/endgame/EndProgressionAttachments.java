/*
 * Stores End progression as a Fabric attachment on each player. The attachment starts from the
 * initial record, is saved with the data codec, is copied on death and is synced only to the
 * player it belongs to. initialize must run once so that joining players get the attachment
 * created. get reads without creating it, while update creates it, transforms it and writes it
 * back on the server.
 */
package dev.braritec.rpg.endgame;

import java.util.Objects;
import java.util.function.UnaryOperator;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentSyncPredicate;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** Persistent, copied-on-death End progression, synced to the owning player. */
public final class EndProgressionAttachments {
    public static final AttachmentType<EndProgressionData> DATA = AttachmentRegistry.create(
            Identifier.fromNamespaceAndPath("braritec_rpg", "end_progression"),
            builder -> builder.initializer(EndProgressionData::initial)
                    .persistent(EndProgressionData.CODEC).copyOnDeath()
                    .syncWith(EndProgressionData.STREAM_CODEC, AttachmentSyncPredicate.targetOnly()));

    private static boolean initialized;

    private EndProgressionAttachments() {
    }

    public static void initialize() {
        // Guard so that repeated calls register the join handler only once.
        if (initialized) {
            return;
        }
        initialized = true;
        ServerPlayerEvents.JOIN.register(player -> player.getAttachedOrCreate(DATA));
    }

    public static EndProgressionData get(Player player) {
        // Unlike update, this never creates the attachment, so on a player without one it returns
        // the shared initial record.
        return player.getAttachedOrElse(DATA, EndProgressionData.initial());
    }

    /** Creates the attachment if needed, applies the transition and stores it only when it changed. */
    public static EndProgressionData update(
            ServerPlayer player, UnaryOperator<EndProgressionData> operation) {
        var current = player.getAttachedOrCreate(DATA);
        var updated = Objects.requireNonNull(operation.apply(current));
        // When the operation returns an equal record, setAttached is skipped, so transitions that
        // change nothing leave the attachment untouched.
        if (!updated.equals(current)) {
            player.setAttached(DATA, updated);
        }
        return updated;
    }
}
