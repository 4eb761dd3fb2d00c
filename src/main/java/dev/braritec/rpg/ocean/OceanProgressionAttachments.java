/*
 * Stores each player's ocean progression as a persistent attachment that survives death and syncs
 * only to its owner. Joining players get the attachment created, reads fall back to a default
 * without attaching anything, and changes go through update so unchanged values are never
 * rewritten.
 */
package dev.braritec.rpg.ocean;

import java.util.Objects;
import java.util.function.UnaryOperator;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentSyncPredicate;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** Persists ocean progression data with stream-codec attachment sync. */
public final class OceanProgressionAttachments {
    public static final AttachmentType<OceanProgressionData> DATA = AttachmentRegistry.create(
            Identifier.fromNamespaceAndPath("braritec_rpg", "ocean_progression"),
            builder -> builder.initializer(OceanProgressionData::initial)
                    .persistent(OceanProgressionData.CODEC)
                    .copyOnDeath()
                    .syncWith(OceanProgressionData.STREAM_CODEC, AttachmentSyncPredicate.targetOnly()));
    private static boolean initialized;

    private OceanProgressionAttachments() {}

    public static void initialize() {
        if (!initialized) {
            initialized = true;
            // Creating the attachment at join ensures it exists and is synced before any update.
            ServerPlayerEvents.JOIN.register(player -> player.getAttachedOrCreate(DATA));
        }
    }

    public static OceanProgressionData get(Player player) {
        // Unlike update, this does not attach the default, so reading never marks the player as
        // changed.
        return player.getAttachedOrElse(DATA, OceanProgressionData.initial());
    }

    public static OceanProgressionData update(ServerPlayer player, UnaryOperator<OceanProgressionData> operation) {
        OceanProgressionData current = player.getAttachedOrCreate(DATA);
        // An operation that returns null throws NullPointerException instead of clearing the data.
        OceanProgressionData updated = Objects.requireNonNull(operation.apply(current));
        // Equal results skip setAttached, avoiding a needless write and resync.
        if (!updated.equals(current)) player.setAttached(DATA, updated);
        return updated;
    }
}
